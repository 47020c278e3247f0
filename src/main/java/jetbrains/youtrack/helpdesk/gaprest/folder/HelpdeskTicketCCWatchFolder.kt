/*
 * Base class for helpdesk ticket watch folders that cannot be deleted or shared and have no issues
 * or query of their own. They link under the tickets prefix and have sorting turned off. Their
 * notification rules are the saved-search rule types minus vote and time-tracking notifications.
 */
package jetbrains.youtrack.helpdesk.gaprest.folder

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.issueFolders.WatchFolder
import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.charisma.persistent.sortOrder.IssueFolderDisabledSortOrder
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.watch.RuleType
import jetbrains.youtrack.gaprest.RestInternal

abstract class HelpdeskTicketCCWatchFolder : WatchFolder() {
    override val isDeletable: Boolean = false

    /**
     * Subtracting a list removes every occurrence of the two excluded types and keeps the
     * remaining types in their original order.
     */
    private val notificationsRules: List<RuleType> =
        RuleType.savedSearchesRuleTypes - listOf(RuleType.NOTIFY_ON_VOTE, RuleType.NOTIFY_ON_TIME_TRACKING)

    override fun getOrder(folder: IssueFolder, subQuery: String?): EntityInDatabaseOrder<Issue, XdIssue> {
        return IssueFolderDisabledSortOrder()
    }

    override fun getUrlPrefix() = "tickets"

    override val issues: Iterable<Issue>
        get() = listOf()

    override val query: String?
        get() = null

    /**
     * Hidden from JSON output; each call returns the same list, which is computed once per
     * instance.
     */
    @JsonIgnore
    override fun getNotificationsRules(): List<RuleType> {
        return notificationsRules
    }

    @RestInternal
    val isShareable = false
}
