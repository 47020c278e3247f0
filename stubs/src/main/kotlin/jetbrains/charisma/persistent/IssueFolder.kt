// Stand-in of the host's REST issue folder: the wrapper of a stored folder and the sort order of its issues.
package jetbrains.charisma.persistent

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.gaprest.db.DatabaseEntity

abstract class IssueFolder : DatabaseEntity() {
    override val xdEntity: XdIssueFolder by entityDelegate()

    /** The order the folder's issues are listed in; by default as they are stored. */
    open fun getOrder(folder: IssueFolder, subQuery: String?): EntityInDatabaseOrder<Issue, XdIssue> = EntityInDatabaseOrder()
}
