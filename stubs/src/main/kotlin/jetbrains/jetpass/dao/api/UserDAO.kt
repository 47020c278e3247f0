// Stand-in of the hub's user directory: users in memory keyed by hub id; the tracker's users join it on first use.
package jetbrains.jetpass.dao.api

import jetbrains.jetpass.rest.dto.RestoreTokenJSON
import jetbrains.jetpass.rest.dto.UserDetailsJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.UserTypeJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.license.CharismaLicenseChecker
import java.util.UUID

class UserDAO {
    private val users = LinkedHashMap<String, UserJSON>()

    /** The hub id of a tracker user, found by login; a user the directory lacks is added with one login detail. */
    @Synchronized
    fun idOf(user: XdUser): String {
        users.values.firstOrNull { it.login == user.login }?.let { return it.id!! }
        val id = UUID.randomUUID().toString()
        val type = UserTypeJSON(user.type.name, user.type.name)
        users[id] = UserJSON(id, user.login, user.fullName, user.email, user.banned, type, listOf(UserDetailsJSON(UUID.randomUUID().toString())))
        return id
    }

    @Synchronized
    fun get(id: String?): UserJSON? = users[id]?.snapshot()

    /** Applies the fields the update sets; making a new agent needs a free agent seat. */
    @Synchronized
    fun update(id: String?, json: UserJSON): UserJSON {
        val user = users[id] ?: throw NoSuchElementException("No hub user $id")
        val type = json.userType
        if (type?.id == AGENT && user.userType?.id != AGENT &&
            CharismaLicenseChecker.agentCount - users.values.count { it.userType?.id == AGENT } <= 0
        ) {
            throw SecurityViolationException("license_users_number_exceeded")
        }
        json.login?.let { user.login = it }
        json.name?.let { user.name = it }
        json.email?.let { user.email = it }
        json.banned?.let { user.banned = it }
        type?.let { user.userType = it.copy() }
        return user.snapshot()
    }

    /** The clone with the given login stays (else the first); the others go and leave it their details. */
    @Synchronized
    fun merge(clones: List<UserJSON>, login: String, name: String?, email: String?, banned: Boolean, userType: UserTypeJSON?): UserJSON {
        val merged = clones.mapNotNull { users[it.id] }.distinct()
        require(merged.isNotEmpty()) { "No hub users to merge" }
        val target = merged.firstOrNull { it.login == login } ?: merged.first()
        merged.filter { it !== target }.forEach { users.remove(it.id) }
        target.details = merged.flatMap { it.details.orEmpty() }
        target.login = login
        target.name = name
        target.email = email
        target.banned = banned
        userType?.let { target.userType = it.copy() }
        return target.snapshot()
    }

    @Synchronized
    fun createBypassRestoreTokenForUser(userId: String, redirectUri: String): RestoreTokenJSON {
        if (userId !in users) throw NoSuchElementException("No hub user $userId")
        return RestoreTokenJSON(UUID.randomUUID().toString(), userId, redirectUri)
    }

    @Synchronized
    internal fun deleteDetails(id: String?) {
        users.values.forEach { user -> user.details = user.details?.filter { it.id != id } }
    }

    private fun UserJSON.snapshot() = copy(userType = userType?.copy())

    private companion object {
        const val AGENT = "AGENT"
    }
}

class UserDetailsDAO(private val users: UserDAO) {
    fun delete(id: String?) = users.deleteDetails(id)
}
