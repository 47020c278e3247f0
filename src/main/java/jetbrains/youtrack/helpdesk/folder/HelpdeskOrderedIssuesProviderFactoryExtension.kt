/*
 * Registers with Spring for the XdHelpdeskProjectsFolder entity type and builds the matching order
 * provider for a folder and an optional query.
 */
package jetbrains.youtrack.helpdesk.folder

import jetbrains.charisma.persistent.issue.OrderedIssuesProviderFactoryExtension
import jetbrains.charisma.persistent.sortOrder.OrderedIssuesProvider
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class HelpdeskOrderedIssuesProviderFactoryExtension : OrderedIssuesProviderFactoryExtension {
    override val entityType: XdEntityType<*> = XdHelpdeskProjectsFolder

    override fun getProvider(issueFolder: XdIssueFolder, query: String?, unresolvedOnly: Boolean): OrderedIssuesProvider<*> {
        return when {
            // A null, empty or whitespace-only query picks the plain folder provider; any other
            // text becomes the subQuery of the query provider. Both branches cast issueFolder, so
            // a folder of another type throws ClassCastException.
            query.isNullOrBlank() -> HelpdeskFolderOrderProvider(issueFolder as XdHelpdeskProjectsFolder, unresolvedOnly)
            else -> HelpdeskQueryFolderOrderProvider(query, issueFolder as XdHelpdeskProjectsFolder, unresolvedOnly)
        }
    }
}
