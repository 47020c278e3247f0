/*
 * Adds the ticket CC and assignee watch folders for a user who is neither a reporter nor a guest
 * and can read at least one HELPDESK project. Every other user gets an empty query.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.plugin.VisibleWatchFoldersProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.helpdesk.persistent.XdTicketAssigneeFolder
import jetbrains.youtrack.helpdesk.persistent.XdTicketCcFolder
import jetbrains.youtrack.persistent.XdWatchFolder
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import org.springframework.stereotype.Service

@Service
class HelpdeskVisibleWatchFoldersProvider : VisibleWatchFoldersProvider {
    override val ordinal: Int = 100

    override fun getVisibleFoldersUnsorted(user: XdUser): XdQuery<XdWatchFolder> {
        val accessibleProjects = security.getProjects(user, Permission.READ_PROJECT_BASIC, false)

        // Non-reporters who can see at least one helpdesk project get the ticket folders
        if (user.type != XdUserType.REPORTER) {
            // Walks the HELPDESK projects and stops at the first one that is in the user's
            // accessible projects.
            query(XdProject, XdProject::type eq XdProjectType.HELPDESK)
                .asSequence()
                .find(accessibleProjects::contains)
                .let {
                    // The guest check runs only after a matching project is found, so a guest
                    // still gets no folders.
                    if (it != null && !user.isGuest) {
                        return queryOf(XdWatchFolder, XdTicketCcFolder.get(), XdTicketAssigneeFolder.get())
                    }
                }
        }

        // Reached by reporters, guests and users who cannot read any helpdesk project.
        return emptyQuery(XdWatchFolder)
    }
}
