/*
 * Grants help desk reporter access by user type. Only reporter-type users count as reporters, and
 * only in help desk projects or when no project is given. A reporter sees every unrestricted help
 * desk project plus the projects of the settings linked to them, and any other user gets an empty
 * query.
 */
package jetbrains.youtrack.helpdesk.reporter

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.helpdeskProjects

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

open class DefaultProjectReportersProvider : AbstractProjectReportersProvider() {
    override fun isReporter(user: XdUser, project: XdProject?): Boolean =
            user.type == XdUserType.REPORTER && (project == null || project.type == XdProjectType.HELPDESK)

    override fun getProjects(user: XdUser): XdQuery<XdProject> {
        if (user.type == XdUserType.REPORTER) {
            val publicProjects = XdProject.query(XdProject::type eq XdProjectType.HELPDESK and (XdProject::restricted eq false))
            // Restricted projects come from the user's settings links, so they are included
            // whatever the project's restricted flag is.
            val restrictedProjects = user.helpdeskProjects.mapDistinct(XdProjectHelpDeskSettings::project)
            return publicProjects.union(restrictedProjects)
        }
        return XdProject.emptyQuery()
    }

    override fun getReporters(project: XdProject): XdQuery<XdUser> {
        // Returns every reporter-type user, whatever project is passed.
        return XdUser.query(XdUser::type eq XdUserType.REPORTER)
    }
}
