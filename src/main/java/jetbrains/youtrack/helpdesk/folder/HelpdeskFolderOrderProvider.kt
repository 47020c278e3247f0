/*
 * Collects issues for the helpdesk folder. It takes the distinct issues of every project in the
 * folder's queryProjects and passes them through the inherited applyFiltering with the sort,
 * context and secure flags. Both members are open so the query-based subclass can replace them.
 */
package jetbrains.youtrack.helpdesk.folder

import jetbrains.charisma.persistent.sortOrder.OrderedIssuesProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.flatMapDistinct

open class HelpdeskFolderOrderProvider(issueFolder: XdHelpdeskProjectsFolder, unresolvedOnly: Boolean) : OrderedIssuesProvider<XdHelpdeskProjectsFolder>(issueFolder, unresolvedOnly) {

    open val query: String
        get() = issueFolder.query

    /**
     * The project set depends on the logged-in user, so for a reporter queryProjects is empty and
     * so is the issue set it feeds.
     */
    open fun getIssues(context: ISearchContext, secure: Boolean, sort: Boolean): Iterable<Entity> {
        val queryProjects = issueFolder.queryProjects
        return queryProjects
                .flatMapDistinct(XdProject::issues)
                .applyFiltering(sort, context, secure)
    }
}
