// Stand-in of the host's REST user: the wrapper of a stored user, found by id or by login.
package jetbrains.charisma.persistence.user

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class User : DatabaseEntity() {
    override val xdEntity: XdUser by entityDelegate()

    var login: String? by string()
    var email: String? by string()

    /** A sent user may name a stored one by login instead of id. */
    fun providesCustomId(): Boolean = provides(User::login)

    fun customFind(): XdUser? = login?.let { XdUser.findUser(it) }
}
