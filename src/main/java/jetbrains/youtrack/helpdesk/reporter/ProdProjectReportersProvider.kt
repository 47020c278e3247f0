/*
 * Decides who counts as a helpdesk reporter. A user qualifies when their type is REPORTER or they
 * are outside the contributors group given at construction, and only HELPDESK projects take
 * reporters. The three overrides apply this one rule from different sides: a user and project
 * pair, a user's projects, and a project's users.
 */
package jetbrains.youtrack.helpdesk.reporter

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union

open class ProdProjectReportersProvider(private val contributorsGroup: XdUserGroup) : AbstractProjectReportersProvider() {
    override fun isReporter(user: XdUser, project: XdProject?): Boolean {
        // A null project skips the project check, so the user test alone decides.
        return (project == null || project.type == XdProjectType.HELPDESK) &&
                (user.type == XdUserType.REPORTER || !user.isInGroup(contributorsGroup))
    }

    override fun getProjects(user: XdUser): XdQuery<XdProject> {
        return if (user.type == XdUserType.REPORTER || !user.isInGroup(contributorsGroup)) {
            XdProject.query(XdProject::type eq XdProjectType.HELPDESK)
        } else {
            XdProject.emptyQuery()
        }
    }

    override fun getReporters(project: XdProject): XdQuery<XdUser> {
        return if (project.type == XdProjectType.HELPDESK) {
            // Takes REPORTER users together with every user missing from the group's aggregated
            // members, matching the user test in isReporter.
            XdUser.query(XdUser::type eq XdUserType.REPORTER) union (XdUser.all() exclude contributorsGroup.aggregatedUsers)
        } else {
            XdUser.emptyQuery()
        }
    }
}
