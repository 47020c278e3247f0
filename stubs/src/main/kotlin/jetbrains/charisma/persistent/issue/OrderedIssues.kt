// Stand-in of the host's folder issue providers and sub-query search: plain text matching over summaries and descriptions.
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.persistent.sortOrder.OrderedIssuesProvider
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.sortedBy

/** Gives the issue provider of the folders of one stored type. */
interface OrderedIssuesProviderFactoryExtension {
    val entityType: XdEntityType<*>
    fun getProvider(issueFolder: XdIssueFolder, query: String?, unresolvedOnly: Boolean): OrderedIssuesProvider<*>
}

/** Reported issues whose summary or description contain every word of the query; readable ones when secure, newest first when sorted. */
fun getIssuesWithSubQuery(context: ISearchContext, secure: Boolean, sort: Boolean, subQuery: String): XdQuery<XdIssue> {
    val words = subQuery.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val found = XdIssue.filter { issue ->
        val text = "${issue.summary} ${issue.description ?: ""}".lowercase()
        issue.isReported && words.all { it in text } && (!secure || issue.isAccessible(Operation.READ))
    }
    return if (sort) found.sortedBy(XdIssue::numberInProject, asc = false) else found
}
