/*
 * Spring service named helpdeskApi that answers helpdesk questions from persistent project data.
 * It returns a fixed reporter permission list and reports whether any project has the HELPDESK
 * type. Agent status needs two things, team membership and the project's help desk settings, so
 * makeAgent first adds the user to the team and then to the agents collection.
 */
package jetbrains.youtrack.helpdesk.impl

import jetbrains.youtrack.api.heldesk.HelpdeskApi
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.helpdesk.listeners.ensureIsInProjectTeam
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.ticketCCUsers

import kotlin.reflect.KProperty

import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query

import org.springframework.stereotype.Service

@Service("helpdeskApi")
class HelpdeskApiImpl : HelpdeskApi {

    override fun getReporterPermissions(): List<Permission> = listOf(
            Permission.READ_PROJECT_BASIC,
            Permission.READ_ARTICLE,
            Permission.CREATE_ATTACHMENT_ISSUE,
            Permission.READ_COMMENT,
            Permission.CREATE_COMMENT,
            Permission.READ_ARTICLE_COMMENT,
            Permission.CREATE_ARTICLE_COMMENT,
            Permission.READ_ISSUE,
            Permission.CREATE_ISSUE,
            Permission.UPDATE_PROFILE
    )

    /**
     * True once at least one project has type HELPDESK, whatever that project's enabled flag says.
     */
    override fun isHelpdeskEnabled(): Boolean = XdProject.query(XdProject::type eq XdProjectType.HELPDESK).isNotEmpty

    override fun makeAgent(project: XdProject, user: XdUser) {
        user.ensureIsInProjectTeam(project)
        project.helpDeskSettings.agents.add(user)
    }

    /**
     * Both checks must pass, so a user outside the project team is never reported as an agent.
     */
    override fun isAgent(project: XdProject, user: XdUser): Boolean = user.isInGroup(project.team) && project.helpDeskSettings.isAgent(user)

    override fun getTicketCCProperty(): KProperty<XdMutableQuery<XdUser>> {
        return XdIssue::ticketCCUsers
    }
}
