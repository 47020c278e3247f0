/*
 * Decides whether a user may see the helpdesk projects folder. Only read operations can pass, and
 * reporters are always refused. Any other user passes only when one of their groups is the team of
 * some helpdesk project.
 */
package jetbrains.youtrack.helpdesk.security

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.helpdesk.folder.XdHelpdeskProjectsFolder
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class HelpdeskProjectFolderSecurity : PerTypeEntitySecurity<XdHelpdeskProjectsFolder> {
    override fun getXdEntityType(): XdEntityType<XdHelpdeskProjectsFolder> = XdHelpdeskProjectsFolder

    override fun isAccessible(xdEntity: XdHelpdeskProjectsFolder, operation: Operation, user: XdUser): Boolean {
        // Writes are refused before any query runs, for every user type.
        if (!isRead(operation)) return false
        return if (user.type != XdUserType.REPORTER) {
            // Teams of all helpdesk projects
            val helpdeskProjectGroups = XdProject.query(XdProject::type eq XdProjectType.HELPDESK)
                .mapDistinct(XdProject::team)
            // The query over all projects runs again on each call. For example, a user whose only
            // group is the team of a non-helpdesk project gets false.
            user.groups.intersect(helpdeskProjectGroups).isNotEmpty()
        } else {
            false
        }
    }
}
