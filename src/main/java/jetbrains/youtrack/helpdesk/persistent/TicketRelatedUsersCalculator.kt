/*
 * Keeps an issue's ticketRelatedUsers in step on every issue update, before constraints run. A
 * project change recalculates the set for helpdesk projects and empties it otherwise. Without a
 * project change, a helpdesk issue is recalculated only when its comments, permitted user or CC
 * users changed.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.persistent.comments
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
open class TicketRelatedUsersCalculator : SelfRegisteredXdListener<XdIssue>() {
    override fun updatedSyncBeforeConstraints(old: XdIssue, current: XdIssue) {
        if (old.hasChanges(XdIssue::project)) {
            if (current.project.type == XdProjectType.HELPDESK) {
                current.calculateRelatedUsers()
            } else {
                // An issue moved out of a helpdesk project keeps no related users.
                current.ticketRelatedUsers.clear()
            }
        } else if (current.project.type == XdProjectType.HELPDESK) {
            if (old.hasChanges(XdIssue::comments) ||
                old.hasChanges(XdIssue::permittedUser) ||
                old.hasChanges(XdIssue::ticketCCUsers)
            ) {
                current.calculateRelatedUsers()
            }
        }
    }
}
