// Stand-in of the host's start-up: the store, the Spring context over the plug-in and the stand-in beans, the host's users, the refactorings, the delivery of scheduled events.
package jetbrains.youtrack.start

import jetbrains.youtrack.core.persistent.FlushListeners
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.XdSearchUser
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.workflow.scheduled.ScheduledEventsQueue
import kotlin.concurrent.fixedRateTimer
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdModelPlugin
import kotlinx.dnq.store.MemoryStore
import mu.KLogging
import org.springframework.context.annotation.AnnotationConfigApplicationContext

object Host : KLogging() {
    const val ADMIN_LOGIN = "admin"

    /** The one booted host of this JVM. */
    val context: AnnotationConfigApplicationContext by lazy { boot() }

    val admin: XdUser get() = XdUser.findUser(ADMIN_LOGIN)!!

    /** The refactorings this start applied. */
    val refactoringsRan = mutableListOf<String>()

    private var http: Pair<org.glassfish.grizzly.http.server.HttpServer, java.net.URI>? = null

    /**
     * Serves the plug-in's resources over HTTP at 127.0.0.1 (port 0 takes a free one) and answers the base URL,
     * ending in /api/; a server already running is reused. The admin's password is the setting `admin.password`.
     */
    @Synchronized
    fun startHttp(port: Int = Integer.getInteger("tracker.port", 8080)): java.net.URI {
        val context = context
        System.getProperty("admin.password")?.let { password -> transactional { PasswordGenerator.setFor(admin, password) } }
        http?.let { (_, uri) -> if (port == 0 || port == uri.port) return uri }
        return Http.start(context, port).also { http = it }.second
    }

    /** Delivers the due scheduled events every `seconds` (the setting `tracker.events.seconds`, 60 by default) on a daemon timer. */
    fun startScheduledEvents(seconds: Long = java.lang.Long.getLong("tracker.events.seconds", 60)) {
        val queue = context.getBean(ScheduledEventsQueue::class.java)
        fixedRateTimer("scheduled-events", daemon = true, period = seconds * 1000) {
            try {
                queue.deliverDue()
            } catch (e: Exception) {
                logger.error(e) { "Delivering scheduled events failed" }
            }
        }
    }

    private fun boot(): AnnotationConfigApplicationContext {
        val context = AnnotationConfigApplicationContext()
        ServiceLocator.context = context
        MemoryStore.flushHandler = FlushListeners(context)
        context.scan("jetbrains")
        context.refresh()
        context.getBeansOfType(XdModelPlugin::class.java).values.flatMap { it.getTypeExtensions() }.forEach { XdModel.registerExtension(it) }
        transactional { createUsers() }
        context.getBeansOfType(RefactoringList::class.java).values.flatMap { it.refactorings }.forEach { refactoring ->
            if (!refactoring.isApplied) {
                if (refactoring.requireTnx()) transactional { refactoring.apply() } else refactoring.apply()
                logger.info { "Refactoring ${refactoring.javaClass.simpleName} ran" }
                refactoringsRan += refactoring.javaClass.simpleName
            }
        }
        return context
    }

    private fun createUsers() {
        if (XdUser.findUser(XdUser.GUEST_LOGIN) != null) return
        XdUser.new { login = XdUser.GUEST_LOGIN; fullName = "Guest" }
        val adminRole = XdRole.new { name = "System Admin"; permissions = Permission.values().toList() }
        XdUser.new {
            login = ADMIN_LOGIN
            fullName = "Administrator"
            globalRoles.add(adminRole)
        }
        XdSearchUser.get()
    }
}
