// Stand-in of the host's user link resources: how a sent user is resolved to a stored one.
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistence.user.User

interface UserLinkElementGetter {
    fun doFind(value: User): User
}
