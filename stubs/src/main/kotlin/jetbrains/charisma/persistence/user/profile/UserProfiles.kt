// Stand-in of the host's user profile extension point: plug-ins add named parts to a user's profile.
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security

interface SecuredUserProfile {
    var user: XdUser

    /** A user sees their own profile; others need the right to read the application's settings. */
    fun isProfileAccessible(): Boolean = user == loggedInUser || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
}

interface UserProfilePlugin<T : SecuredUserProfile> {
    val name: String
    fun get(resource: User): T
}
