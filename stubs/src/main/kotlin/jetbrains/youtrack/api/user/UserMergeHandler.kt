// Stand-in of the host's user merge and deletion: handler beans and the host move what the user had to the user it is merged into or to a successor.
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

interface UserMergeHandler {
    /** Handlers run in ascending priority. */
    val priority: Int
    fun userMerged(from: XdUser, into: XdUser)
    fun userDeleted(deleted: XdUser, successor: XdUser)
}

@Component("userMergeHandlers")
class UserMergeHandlers(@Autowired(required = false) private val handlers: List<UserMergeHandler>?) {
    /** Lets every handler move what the merged user had to the user it is merged into, moves the host's records too, then deletes the merged user. */
    fun merge(from: XdUser, into: XdUser) {
        (handlers ?: emptyList()).sortedBy { it.priority }.forEach { it.userMerged(from, into) }
        moveRecords(from, into)
        from.delete()
    }

    /** Lets every handler hand what the deleted user had to the successor, hands over the host's records too, then deletes the user. */
    fun delete(deleted: XdUser, successor: XdUser) {
        (handlers ?: emptyList()).sortedBy { it.priority }.forEach { it.userDeleted(deleted, successor) }
        moveRecords(deleted, successor)
        deleted.delete()
    }

    /** The host's own records of the user: issues reported or created, comments written. */
    private fun moveRecords(from: XdUser, to: XdUser) {
        XdIssue.query(XdIssue::reporter eq from).toList().forEach { it.reporter = to }
        XdIssue.query(XdIssue::creator eq from).toList().forEach { it.creator = to }
        XdComment.query(XdComment::author eq from).toList().forEach { it.author = to }
    }
}

val userMergeHandlers: UserMergeHandlers get() = ServiceLocator.getBean("userMergeHandlers") as UserMergeHandlers
