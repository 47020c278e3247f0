/*
 * Keeps a user's restricted help desk projects as links from the user to each project's help desk
 * settings, converting between projects and settings in both directions. Reads map the linked
 * settings back to distinct projects. Writes replace the whole set, and the update check reports
 * unsaved changes to that link.
 */
package jetbrains.youtrack.helpdesk.reporter

import jetbrains.youtrack.api.heldesk.ProjectReportersProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.helpdeskProjects

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.util.hasChanges

abstract class AbstractProjectReportersProvider : ProjectReportersProvider {

    override fun getRestrictedProjects(user: XdUser): XdQuery<XdProject> =
            user.helpdeskProjects.mapDistinct(XdProjectHelpDeskSettings::project)

    override fun setRestrictedProjects(user: XdUser, projects: Iterable<XdProject>) {
        // Clearing first makes the given projects the complete set, not an addition to the
        // existing links.
        user.helpdeskProjects.clear()
        user.helpdeskProjects.addAll(projects.map { it.helpDeskSettings })
    }

    override fun isRestrictedProjectsUpdated(user: XdUser): Boolean = user.hasChanges(XdUser::helpdeskProjects)
}
