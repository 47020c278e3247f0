// Stand-in of the host's activity item for changes of a link to many users: the users added and removed.
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.XodusDatabase

class MultiUserActivityItem(e: Event) {
    val targetMember: String? = e.memberName
    val added: List<User> = e.added.users()
    val removed: List<User> = e.removed.users()

    private fun List<Any?>.users() = filterIsInstance<XdUser>().map { XodusDatabase.wrap(User::class.java, it.entity) }
}
