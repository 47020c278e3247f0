package jetbrains.youtrack.helpdesk

import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.start.Host
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import java.net.URI
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

/** Boots the host with the plug-in once per JVM; each test runs as the admin. */
abstract class HostTest {
    @BeforeEach
    fun logIn() {
        Host.context
        principalManager.setPrincipal(Host.admin)
    }

    @AfterEach
    fun logOut() = principalManager.setPrincipal(null)

    /** The host's HTTP API, started once; the admin's password is http-test. */
    val api: URI by lazy { System.setProperty("admin.password", "http-test"); Host.startHttp(port = 0) }

    fun auth(login: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$login:$password".toByteArray())

    /** A new project built by the host's own builder, as the admin. */
    fun newProject(builder: ProjectBuilder = ProjectBuilder()): XdProject = transactional {
        val n = counter.incrementAndGet()
        builder.apply { name = "Project $n"; shortName = "P$n"; leader = Host.admin }.buildProject()
    }

    companion object {
        private val counter = AtomicInteger()
    }
}
