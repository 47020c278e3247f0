/*
 * Gives each issue a security context based on its project type. Issues in DEFAULT projects get
 * null, and issues in any other project type get a HelpdeskTicketSecurityContext limited to the
 * ticket's related users.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.plugin.IssueSecurityContextProvider
import jetbrains.gap.resource.SecurityContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import org.springframework.stereotype.Service

@Service("issueSecurityContextProvider")
class HelpdeskTicketSecurityContextProvider : IssueSecurityContextProvider {
    override fun getSecurityContext(issue: XdIssue): SecurityContext? {
        return when (issue.project.type) {
            XdProjectType.DEFAULT -> null
            else -> HelpdeskTicketSecurityContext(issue)
        }
    }
}
