// Stand-in of the host's start-up: the store, the Spring context over the plug-in and the stand-in beans, the host's users, the refactorings.
package jetbrains.youtrack.start

import jetbrains.youtrack.core.persistent.FlushListeners
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdSearchUser
import jetbrains.youtrack.refactoring.RefactoringList
import jetbrains.youtrack.spring.runtime.ServiceLocator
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
