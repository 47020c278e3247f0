// Stand-in of the host's users: login, names, type (standard, agent, reporter), groups, global roles; system users are special.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.time.systemTimeService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** The kinds of user: constants of a class rather than an enum, as the plug-in's `when` over them covers no null. */
class XdUserType private constructor(val name: String) {
    override fun toString() = name

    companion object {
        val STANDARD_USER = XdUserType("STANDARD_USER")
        val AGENT = XdUserType("AGENT")
        val REPORTER = XdUserType("REPORTER")
    }
}

open class XdUser(entity: Entity) : XdEntity(entity) {
    var login: String by xdRequiredStringProp()
    private var storedFullName: String? by xdStringProp()
    /** The full name, or the login while none is set. */
    var fullName: String
        get() = storedFullName ?: login
        set(value) {
            storedFullName = value
        }
    var email: String? by xdStringProp()
    var isEmailVerified: Boolean by xdBooleanProp()
    var banned: Boolean by xdBooleanProp()
    var type: XdUserType by XdProperty(false) { XdUserType.STANDARD_USER }
    /** When the user was registered, in milliseconds. */
    var registered: Long by xdLongProp()
    /** The hash of the password (see PasswordGenerator). */
    var passwordHash: String? by xdStringProp()
    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::users)
    /** Roles held in every project and for the application (an administrator holds one with every permission). */
    val globalRoles: XdMutableQuery<XdRole> by xdLink0_N(XdRole)

    /** The guest is the user with login "guest": who is logged in when nobody is. */
    val isGuest: Boolean get() = login == GUEST_LOGIN
    /** Users of the system itself (the guest and super users) get no subscriptions or type changes. */
    open val isSpecial: Boolean get() = isGuest

    fun isInGroup(group: XdUserGroup): Boolean = this in group.aggregatedUsers

    /** A user that keeps settings of its own; the guest and system users don't. */
    fun hasSearchRequest(): Boolean = !isSpecial

    fun register(type: XdUserType) {
        this.type = type
        registered = systemTimeService.getNow()
    }

    companion object : XdNaturalEntityType<XdUser>() {
        const val GUEST_LOGIN = "guest"

        fun findUser(login: String): XdUser? = query(XdUser::login eq login).firstOrNull()
    }
}

/** A user of the system with every permission. */
open class XdSuperUser(entity: Entity) : XdUser(entity) {
    override val isSpecial: Boolean get() = true

    companion object : XdNaturalEntityType<XdSuperUser>() {
        fun doInit(user: XdSuperUser) {
            user.type = XdUserType.STANDARD_USER
            user.registered = systemTimeService.getNow()
        }
    }
}
