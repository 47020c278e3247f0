/*
 * Keeps the CC users and permitted users of help desk issues in step inside the transaction,
 * before constraints are checked. On creation, and on any change of project or CC users, permitted
 * users are rebuilt from CC users in help desk projects; in other projects, CC users are emptied.
 * Edits to permitted users are merged back into CC users. The number of reporters among CC users
 * is capped at MAX_CC_REPORTERS: growth past the cap through CC edits is trimmed and noted in a
 * system comment, while growth through permitted users throws a localized bad request.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.api.l10n.getId1
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.helpdesk.Localization
import jetbrains.youtrack.helpdesk.visibility.MultipleReportersHelpdeskVisibilityPolicy.Companion.MAX_CC_REPORTERS
import jetbrains.youtrack.persistent.XdIssueComment

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.removeAll
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Component

/**
 * This listener keeps invariant:
 * issue.permittedUser should always match issue.ticketCCUsers if issue is in help desk project,
 * and issue.ticketCCUsers should be always empty otherwise.
 */
@Component
class IssueCCUsersListener : SelfRegisteredXdListener<XdIssue>() {
    override fun addedSyncBeforeConstraints(added: XdIssue) {
        if (added.project.type == XdProjectType.HELPDESK) {
            propagateToPermittedUsers(added)
        }
    }

    override fun updatedSyncBeforeConstraints(old: XdIssue, current: XdIssue) {
        // Runs first so that excess reporters are trimmed before the CC list is copied into
        // permitted users below.
        checkReportersCountInCCUsers(old, current)

        if (old.hasChanges(XdIssue::project) || old.hasChanges(XdIssue::ticketCCUsers)) {
            propagateToPermittedUsers(current)
        }

        val project = current.project

        if (old.hasChanges(XdIssue::permittedUser) && current.project.type == XdProjectType.HELPDESK) {
            // Only adds; users removed from permitted users stay in CC users, and the cap is
            // enforced here by throwing rather than by trimming.
            current.ticketCCUsers.addAll(current.permittedUser)
            val reporters = current.ticketCCUsers.asIterable().filter { projectReportersProvider.isReporter(it, project) }
            if (reporters.size > MAX_CC_REPORTERS)
                throw LocalizedBadRequestException(Localization.getId1(Localization::cannotAddMoreReportersToIssue), MAX_CC_REPORTERS)
        }
    }

    private fun propagateToPermittedUsers(issue: XdIssue) {
        if (issue.project.type == XdProjectType.HELPDESK) {
            issue.permittedUser.clear()
            issue.permittedUser.addAll(issue.ticketCCUsers)
        } else {
            issue.ticketCCUsers.clear()
        }
    }

    private fun checkReportersCountInCCUsers(old: XdIssue, current: XdIssue) {
        // Compares reporters among the previous and current CC users of the current project only
        // when CC users changed.
        if (!old.hasChanges(XdIssue::ticketCCUsers)) return

        val project = current.project

        val oldReporters = old.ticketCCUsers.toList().filter { projectReportersProvider.isReporter(it, project) }
        val currentReporters = current.ticketCCUsers.toList().filter { projectReportersProvider.isReporter(it, project) }
        // Trims only when this change crosses the cap; an issue that was already above it before
        // the change is left as it is.
        if (oldReporters.size <= MAX_CC_REPORTERS && currentReporters.size > MAX_CC_REPORTERS) {
            XdIssueComment.new(
                Localization.helpdeskCCUsersReachedMax(MAX_CC_REPORTERS),
                current,
                XdHelpdeskSystemUser.get()
            )
            // most recently added reporters come first, so the excess ones are dropped
            val addedReporters = (currentReporters.minus(oldReporters.toSet())).reversed()
            // E.g. 3 kept old reporters plus 4 added gives 7; 7 - 5 = 2 added reporters are
            // removed, leaving 5.
            current.ticketCCUsers.removeAll(addedReporters.take(currentReporters.size - MAX_CC_REPORTERS))
        }
    }
}
