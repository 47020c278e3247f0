// Stand-in of the host's principal: the user each thread acts for, with temporary server principals stacked on top.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("principalManager")
class PrincipalManager {
    private val principal = ThreadLocal<XdUser?>()
    private val temporary = ThreadLocal.withInitial { ArrayDeque<XdUser>() }

    /** The last temporary principal, else the user logged in on this thread. */
    fun getPrincipal(): XdUser? = temporary.get().lastOrNull() ?: principal.get()

    /** Logs the user in on this thread (null logs out). */
    fun setPrincipal(user: XdUser?) = principal.set(user)

    fun setTemporaryServerPrincipal(user: XdUser) = temporary.get().addLast(user)

    fun unsetTemporaryServerPrincipal() {
        temporary.get().removeLastOrNull()
    }
}

val principalManager: PrincipalManager get() = ServiceLocator.getBean("principalManager") as PrincipalManager

val loggedInUserOrNull: XdUser? get() = principalManager.getPrincipal()

@JvmName("findLoggedInUserOrNull")
fun getLoggedInUserOrNull(): XdUser? = loggedInUserOrNull

/** The logged-in user, else the guest. */
val loggedInUser: XdUser
    get() = loggedInUserOrNull ?: XdUser.findUser(XdUser.GUEST_LOGIN)
        ?: throw IllegalStateException("Nobody is logged in and there is no guest user")
