// Stand-in of the host's folder sort orders and ordered issue providers: the issues of a folder, filtered for the reader.
package jetbrains.charisma.persistent.sortOrder

import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

/** Entities listed as they are stored. */
open class EntityInDatabaseOrder<T, X : XdEntity>

/** A folder whose issues users can't sort. */
class IssueFolderDisabledSortOrder : EntityInDatabaseOrder<Issue, XdIssue>()

/** An issue is resolved when one of its fields holds a resolved state. */
internal val XdIssue.isResolved: Boolean
    get() = project.fields.asSequence().any { field -> field.prototype.getValues(this).any { it is XdState && it.isResolved } }

abstract class OrderedIssuesProvider<T : XdIssueFolder>(val issueFolder: T, val unresolvedOnly: Boolean) {
    /** Keeps the unresolved issues when asked, and those the logged-in user may read when secure; they stay in stored order. */
    fun XdQuery<XdIssue>.applyFiltering(sort: Boolean, context: ISearchContext, secure: Boolean): Iterable<Entity> =
        filter { (!unresolvedOnly || !it.isResolved) && (!secure || it.isAccessible(Operation.READ)) }.entityIterable
}

/** Both queries must match: "(a) (b)"; a blank one is left out. */
fun String.joinQueries(other: String): String = when {
    isBlank() -> other
    other.isBlank() -> this
    else -> "($this) ($other)"
}
