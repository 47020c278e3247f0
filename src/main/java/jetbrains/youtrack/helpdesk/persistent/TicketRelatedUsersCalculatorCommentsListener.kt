/*
 * When a comment on an issue in a helpdesk project is updated and its author changed, recalculates
 * that issue's related users. Comments in other project types are ignored.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
open class TicketRelatedUsersCalculatorCommentsListener : SelfRegisteredXdListener<XdIssueComment>() {
    override fun updatedSyncBeforeConstraints(old: XdIssueComment, current: XdIssueComment) {
        if (current.issue.project.type == XdProjectType.HELPDESK) {
            // Other comment edits, such as changes to the text, do not trigger recalculation.
            if (old.hasChanges(XdIssueComment::author)) {
                current.issue.calculateRelatedUsers()
            }
        }
    }
}
