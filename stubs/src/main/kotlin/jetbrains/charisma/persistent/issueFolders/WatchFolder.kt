// Stand-in of the host's REST saved-search folders and the mapping of stored folder types to their REST classes.
package jetbrains.charisma.persistent.issueFolders

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.youtrack.core.watch.RuleType
import jetbrains.youtrack.persistent.XdWatchFolder

abstract class WatchFolder : IssueFolder() {
    override val xdEntity: XdWatchFolder by entityDelegate()

    open val isDeletable: Boolean
        get() = true

    /** The path segment of the folder's issue list URL. */
    open fun getUrlPrefix(): String = "issues"

    abstract val issues: Iterable<Issue>

    abstract val query: String?

    /** The rule types users may subscribe to the folder with. */
    @JsonIgnore
    open fun getNotificationsRules(): List<RuleType> = RuleType.savedSearchesRuleTypes
}

/** Names the REST class that serves the folders of a stored type. */
interface IssueFoldersMappingExtension {
    val entityType: kotlinx.dnq.XdEntityType<*>
    val type: Class<out IssueFolder>
}
