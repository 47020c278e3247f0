/*
 * Keeps a per-issue set of related users on a link that is cleared from both ends when either the
 * issue or a user is deleted. calculateRelatedUsers empties the link and refills it from the
 * reporter, the creator when present, comment authors, permitted users, CC users and the user
 * values of publicUserFields. It has to be called again whenever any of those sources changes,
 * since nothing here updates the set incrementally.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.charisma.customfields.complex.user.multiUserFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.filterPrivate
import jetbrains.charisma.customfields.persistence.getFields
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.comments
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_N
import kotlin.sequences.Sequence
import kotlin.sequences.flatten
import kotlin.sequences.map
import kotlin.sequences.plus

val XdIssue.ticketRelatedUsers by xdLink0_N(XdUser, onDelete = CLEAR, onTargetDelete = CLEAR)

// Rebuilds the related users: reporter, creator, commenters, permitted users, CC users and users set in public user fields.
fun XdIssue.calculateRelatedUsers() {
    val issue = this
    // Clearing first makes each call a full rebuild, so a user who no longer appears in any source
    // drops out.
    issue.ticketRelatedUsers.clear()
    issue.ticketRelatedUsers.add(issue.reporter)
    // The creator is nullable and is skipped when absent, while the reporter is added
    // unconditionally.
    issue.creator?.let { issue.ticketRelatedUsers.add(it) }
    // From each public field, only values that are XdUser instances are kept, so other values
    // returned by getValues are dropped.
    issue.ticketRelatedUsers.addAll(
        issue.comments.mapDistinct { it.author }
            .asSequence()
            .plus(issue.permittedUser.asSequence())
            .plus(issue.ticketCCUsers.asSequence())
            .plus(issue.publicUserFields.map { it.getValues(issue).filterIsInstance<XdUser>() }.flatten())
    )
}

// User-typed fields of the issue's project that are neither private nor restricted in visibility.
val XdIssue.publicUserFields: Sequence<XdCustomFieldPrototype>
    get() = getFields(project)
        .filterPrivate(false)
        .query(XdProjectCustomField::visibleTo.isEmpty())
        .asSequence()
        .filter {
            // Only single-user and multi-user field types qualify.
            val type = it.prototype.type
            type == singleUserFieldType || type == multiUserFieldType
        }
        .map { it.prototype }
