/*
 * Finds which CC users of a helpdesk ticket should be notified about the accumulated changes.
 * Users who are project reporters are dropped up front. Each remaining CC user must have a
 * ticket-CC subscription whose mask matches the accumulator's mask, and must be able to read the
 * ticket snapshot. Each user who passes gets a TicketCcReason in their composite reason in the
 * shared result.
 */
package jetbrains.youtrack.helpdesk.notifications.analysis

import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.helpdesk.persistent.XdTicketCcFolder
import jetbrains.youtrack.helpdesk.persistent.ticketCCUsers
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator
import jetbrains.youtrack.notifications.analyzer.IssueNotificationAnalysisResultImpl
import jetbrains.youtrack.notifications.analyzer.analysis.IssueSnapshotNotificationAnalysis
import jetbrains.youtrack.notifications.analyzer.analysis.match
import jetbrains.youtrack.notifications.analyzer.notificationAnalyzerLogger
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.isAccessible
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class HelpdeskToCcActorsAnalysis : IssueSnapshotNotificationAnalysis {
    /**
     * One below the assignee analysis's order of 4.
     */
    override val order: Int = 3

    override fun getLogInfo(issue: XdIssue): String {
        return "[${issue.idReadable}:ticket cc actors analysis]"
    }

    /**
     * Only helpdesk projects are analysed.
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

        // Reporters are removed by this filter without any log entry, unlike the later skips.
        for (ccUser in issueSnapshot.ticketCCUsers.asSequence()
            .filter { !projectReportersProvider.isReporter(it, project) }) {

            // skip users without subscription
            val rule = XdTicketCcFolder.findSubscription(ccUser)
            if (rule == null) {
                notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping cc actor ${getDebugInfo(ccUser)} - no subscription" }
                continue
            }

            // skip all changes not matching subscription
            if (!rule.mask.match(mergeAccumulator.mask)) {
                notificationAnalyzerLogger.trace { "${getLogInfo(issueSnapshot)}: skipping cc actor ${getDebugInfo(ccUser)} - changes does not match subscription" }
                continue
            }

            // skip users with no access to the ticket
            if (!issueSnapshot.isAccessible(Operation.READ, ccUser)) {
                notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping cc actor ${getDebugInfo(ccUser)} - no access" }
                continue
            }

            // Adds to the user's single composite reason, which a user who is also an assignee
            // shares with the assignee analysis.
            result.getOrCreateUserCompositeReason(ccUser)
                .addTicketReason(TicketCcReason(rule, issueSnapshot.idReadable))
        }
    }

    private fun getDebugInfo(user: XdUser): String {
        return "[${user.xdId}:${user.login}]"
    }

    /**
     * Returns "ticket cc" only for XdTicketCcFolder and null for every other folder type.
     */
    override fun typeOfReason(watchFolder: XdWatchFolder): String? {
        return (watchFolder as? XdTicketCcFolder)?.let { "ticket cc" }
    }
}
