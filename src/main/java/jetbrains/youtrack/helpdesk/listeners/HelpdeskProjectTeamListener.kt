/*
 * When a user group's membership changes and some project uses that group as its team, each user
 * dropped from the group is also removed from that project's helpdesk agents. Only the first
 * project found with that team is updated.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class HelpdeskProjectTeamListener : SelfRegisteredXdListener<XdUserGroup>() {
    override fun updatedSyncBeforeConstraints(old: XdUserGroup, current: XdUserGroup) {
        if (current hasChanges XdUserGroup::users) {
            val project = XdProject.all().filter { it.team eq current }.firstOrNull()
            if (project != null) {
                // Users that were deleted outright are skipped, so only existing accounts are
                // taken off the agent list.
                current.getRemovedLinks(XdUserGroup::users).asSequence().filterNot { it.isRemoved }.forEach {
                    project.helpDeskSettings.agents.remove(it)
                }
            }
        }
    }

}
