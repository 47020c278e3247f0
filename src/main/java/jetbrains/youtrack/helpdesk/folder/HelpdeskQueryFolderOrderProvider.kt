/*
 * Narrows the helpdesk folder by a sub-query. Its query joins subQuery onto the folder's project
 * query, and its issues come from getIssuesWithSubQuery instead of walking each project's issues.
 */
package jetbrains.youtrack.helpdesk.folder

import jetbrains.charisma.persistent.issue.getIssuesWithSubQuery
import jetbrains.charisma.persistent.sortOrder.joinQueries
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.context.ISearchContext

open class HelpdeskQueryFolderOrderProvider(private val subQuery: String, issueFolder: XdHelpdeskProjectsFolder, unresolvedOnly: Boolean) : HelpdeskFolderOrderProvider(issueFolder, unresolvedOnly) {
    override val query: String
        get() = super.query.joinQueries(subQuery)

    /**
     * The parent's flatMapDistinct over projects is bypassed; only the entityIterable of the
     * sub-query result is returned.
     */
    override fun getIssues(context: ISearchContext, secure: Boolean, sort: Boolean): Iterable<Entity> {
        return getIssuesWithSubQuery(context, secure, sort, subQuery).entityIterable
    }
}
