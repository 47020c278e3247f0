/*
 * Defines the helpdesk notification group, registered as the Spring bean helpdeskGroup. The group
 * is switched on only for helpdesk projects and is delivered only to reporter users.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.PublicNotificationGroup
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUserType
import org.springframework.stereotype.Component

@Component("helpdeskGroup")
class HelpdeskGroup : PublicNotificationGroup("helpdesk", "HelpdeskGroup.Helpdesk_group_title") {
    /**
     * A getter, so the value 400 is returned on each read rather than kept in a backing field.
     */
    override val ordinal: Int
        get() = 400

    override fun isEnabled(project: XdProject): Boolean {
        return project.type == XdProjectType.HELPDESK
    }

    override fun canBeReceived(userType: XdUserType): Boolean {
        return userType == XdUserType.REPORTER
    }
}
