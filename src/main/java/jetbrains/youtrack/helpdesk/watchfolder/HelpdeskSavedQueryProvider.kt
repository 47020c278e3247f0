/*
 * Finds and sets up per-project helpdesk saved searches: subclasses supply the name and query,
 * getSavedQuery reuses a saved search that matches both, and tweakSearch pins a search and shares
 * it with the project team.
 */
package jetbrains.youtrack.helpdesk.watchfolder

import jetbrains.charisma.watchfolder.ProjectSavedQueryProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

abstract class HelpdeskSavedQueryProvider : ProjectSavedQueryProvider {

    override fun getSavedQuery(project: XdProject): XdSavedQuery? {
        val queries = XdSavedQuery.query(
            and(
                XdSavedQuery::name eq getName(project),
                XdSavedQuery::query eq getQuery(project)
            )
        )
        // Name and query can match several saved searches; the first one the project leader can
        // read, or one already shared with the team as tweakSearch does, is returned, otherwise
        // null.
        return queries.asIterable().find {
            security.isAccessible(it, Operation.READ, project.leader) || it.permittedReadUserGroups.contains(project.team)
        }
    }

    override fun tweakSearch(project: XdProject, search: XdSavedQuery) {
        search.pinnedByDefault = true
        search.permittedReadUserGroups.add(project.team)
    }
}
