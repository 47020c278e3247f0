// Stand-in of the host's hub client: the in-memory user directory and its login details.
package jetbrains.charisma.persistent.security

import jetbrains.jetpass.dao.api.UserDAO
import jetbrains.jetpass.dao.api.UserDetailsDAO
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("hubClient")
class HubClient {
    val userDAO = UserDAO()
    val userDetailsDAO = UserDetailsDAO(userDAO)
}

val ringApi: HubClient
    get() = ServiceLocator.getBean("hubClient") as HubClient
