// Stand-in of the host's script extensions: a user's hub id and an issue's link to an outside tracker.
package jetbrains.youtrack.scripts.extensions

import jetbrains.charisma.persistent.security.ringApi
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.xdStringProp

val XdUser.ringId: String?
    get() = ringApi.userDAO.idOf(this)

@JvmName("findRingId")
fun XdUser.getRingId(): String? = ringId

/** Where an issue imported from another tracker came from; unset for issues made here. */
var XdIssue.externalReference: String? by xdStringProp()

fun XdIssue.hasExternalReference(): Boolean = externalReference != null
