/*
 * Finds which assignees of a helpdesk ticket should be notified about the accumulated changes. It
 * walks the ticket's assignees and checks each one in turn. Reporters of the project are rejected,
 * as are assignees with no ticket-assignee subscription, a subscription mask that does not match
 * the change mask, or no READ access. Each rejection is logged and the loop moves to the next
 * assignee. Anyone who passes gets a TicketAssigneeReason added to their composite reason in the
 * shared result.
 */
package jetbrains.youtrack.helpdesk.notifications.analysis

import jetbrains.charisma.service.userFields
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.helpdesk.persistent.XdTicketAssigneeFolder
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator
import jetbrains.youtrack.notifications.analyzer.IssueNotificationAnalysisResultImpl
import jetbrains.youtrack.notifications.analyzer.analysis.IssueSnapshotNotificationAnalysis
import jetbrains.youtrack.notifications.analyzer.analysis.match
import jetbrains.youtrack.notifications.analyzer.notificationAnalyzerLogger
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.isAccessible
import org.springframework.stereotype.Component

@Component
class HelpdeskToAssigneeAnalysis : IssueSnapshotNotificationAnalysis {
    /**
     * Position among the snapshot analyses; the cc-actors analysis uses 3.
     */
    override val order: Int = 4

    override fun getLogInfo(issue: XdIssue): String {
        return "[${issue.idReadable}:ticket assignees analysis]"
    }

    /**
     * Projects that are not helpdesk projects produce no assignee reasons at all.
     */
    override fun shouldSkip(issue: XdIssue, mergeAccumulator: EventMergeAccumulator): Boolean {
        return issue.project.type != XdProjectType.HELPDESK
    }

    override fun analyzeTransactionalWithRevert(
        issueSnapshot: XdIssue,
        mergeAccumulator: EventMergeAccumulator,
        result: IssueNotificationAnalysisResultImpl
    ) {
        val project = issueSnapshot.project

        for (assignee in userFields.getIssueAssignees(issueSnapshot).asSequence()) {
            // skip reporters
            if (projectReportersProvider.isReporter(assignee, project)) {
                notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping assignee []${getDebugInfo(assignee)} - no access" }
                continue
            }

            // skip assignees without subscription
            val rule = XdTicketAssigneeFolder.findSubscription(assignee)
            if (rule == null) {
                notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping assignee ${getDebugInfo(assignee)} - no subscription" }
                continue
            }

            // skip all changes not matching subscription
            if (!rule.mask.match(mergeAccumulator.mask)) {
                notificationAnalyzerLogger.trace { "${getLogInfo(issueSnapshot)}: skipping assignee ${getDebugInfo(assignee)} - changes does not match subscription" }
                continue
            }

            // skip assignees with no access to the ticket
            if (!issueSnapshot.isAccessible(Operation.READ, assignee)) {
                notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping assignee ${getDebugInfo(assignee)} - no access" }
                continue
            }

            // getOrCreate keeps one composite reason per user, so reasons from other analyses for
            // the same user are collected together.
            result.getOrCreateUserCompositeReason(assignee)
                .addTicketReason(TicketAssigneeReason(rule, issueSnapshot.idReadable))
        }
    }

    private fun getDebugInfo(user: XdUser): String {
        return "[${user.xdId}:${user.login}]"
    }

    /**
     * Names the reason kind only for ticket-assignee folders; any other folder type gives null.
     */
    override fun typeOfReason(watchFolder: XdWatchFolder): String? {
        return (watchFolder as? XdTicketAssigneeFolder)?.let { "ticket assignee" }
    }
}
