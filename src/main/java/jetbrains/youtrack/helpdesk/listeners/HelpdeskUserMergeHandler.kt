/*
 * Moves helpdesk feedback forms to another account: every form authored by the merged user gets
 * the target user as its author. Deleting a user reuses the same reassignment, with the successor
 * as the target.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class HelpdeskUserMergeHandler : UserMergeHandler {
    override val priority: Int
        get() = 10000

    override fun userMerged(from: XdUser, into: XdUser) {
        XdFeedbackForm
                .query(XdFeedbackForm::author eq from)
                .asSequence()
                .forEach { it.author = into }
    }

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        userMerged(deleted, successor)
    }
}
