/*
 * Registered as a Spring component, this handler rewrites ticketRelatedUsers links when a user is
 * merged or deleted. Both callbacks share one replace step, which moves every issue linking the
 * old user over to the replacement user.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Component

@Component
class TicketRelatedUsersMergeHandler : UserMergeHandler {

    private fun replace(from: XdUser, into: XdUser) {
        XdIssue.filter { it.ticketRelatedUsers contains from }
            .asSequence()
            .forEach {
                // Removal comes before addition, so the issue ends up linking the replacement and
                // not the old user.
                it.ticketRelatedUsers.remove(from)
                it.ticketRelatedUsers.add(into)
            }
    }

    override fun userMerged(from: XdUser, into: XdUser) {
        replace(from, into)
    }

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        replace(deleted, successor)
    }

    override val priority = 10_000
}
