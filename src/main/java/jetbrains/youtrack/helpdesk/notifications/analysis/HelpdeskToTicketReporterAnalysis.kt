/*
 * Builds comment notifications for the reporter of a helpdesk ticket. shouldSkip lets only
 * helpdesk projects through. analyzeTransactionalWithRevert then passes each notifiable comment
 * event to analyseReporter. analyseReporter checks the reporter in a fixed order: reporter role,
 * own comment, then access. If the reporter passes, it attaches one HelpdeskReason to the
 * reporter's composite reason, and that reason also lists the CC users who qualify.
 */
package jetbrains.youtrack.helpdesk.notifications.analysis

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.category.comment.commentsCategory
import jetbrains.youtrack.helpdesk.persistent.ticketCCUsers
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator
import jetbrains.youtrack.notifications.analyzer.IssueNotificationAnalysisResultImpl
import jetbrains.youtrack.notifications.analyzer.analysis.IssueSnapshotNotificationAnalysis
import jetbrains.youtrack.notifications.analyzer.notificationAnalyzerLogger
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.security.securityService
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class HelpdeskToTicketReporterAnalysis : IssueSnapshotNotificationAnalysis {

    override val order: Int = 2

    override fun getLogInfo(issue: XdIssue): String = "[${issue.idReadable}:ticket agent comment analysis for reporters]"

    override fun shouldSkip(issue: XdIssue, mergeAccumulator: EventMergeAccumulator): Boolean {
        // Returns true, meaning skip, for any project type other than HELPDESK.
        return issue.project.type != XdProjectType.HELPDESK
    }

    override fun analyzeTransactionalWithRevert(
            issueSnapshot: XdIssue,
            mergeAccumulator: EventMergeAccumulator,
            result: IssueNotificationAnalysisResultImpl
    ) {
        // Every matching comment event adds its own HelpdeskReason. With two comments in one
        // batch, the reporter's composite reason gets two entries.
        for (event in mergeAccumulator.notifiableSecureEvents) {
            if (event.category == commentsCategory) {
                analyseReporter(issueSnapshot, event, result)
            }
        }
    }

    private fun analyseReporter(issueSnapshot: XdIssue, event: Event, result: IssueNotificationAnalysisResultImpl) {
        // Assumes that a comments-category event always targets a comment entity.
        val comment: XdIssueComment = event.target.toXd()
        val reporter = issueSnapshot.reporter
        val project = issueSnapshot.project

        // CC users are only collected inside the reporter's reason. If the reporter fails any
        // check below, the CC users get nothing for this comment.
        if (!projectReportersProvider.isReporter(reporter, project)) {
            notificationAnalyzerLogger.info{"${getLogInfo(issueSnapshot)}: skipping issue author ${getDebugInfo(reporter)} - not a reporter"}
            return
        }

        // A reporter is never notified about their own comment. CC reporters are then also dropped
        // for that comment.
        if (comment.author == reporter) {
            notificationAnalyzerLogger.trace{"${getLogInfo(issueSnapshot)}: skipping issue author ${getDebugInfo(reporter)} - author of own comment"}
            return
        }

        if (!comment.isAccessibleFor(reporter)) {
            notificationAnalyzerLogger.info{"${getLogInfo(issueSnapshot)}: skipping issue author ${getDebugInfo(reporter)} - no access"}
            return
        }

        // A CC user is kept only if they are a reporter in the same project and can see both the
        // comment and its issue. Users filtered out by the access check are logged.
        result.getOrCreateUserCompositeReason(reporter).addHelpdeskReason(HelpdeskReason(
            comment = comment,
            ccReporters = issueSnapshot.ticketCCUsers.asSequence()
                .filter { ccUser ->
                    projectReportersProvider.isReporter(ccUser, project)
                }
                .filter {
                    if (!comment.isAccessibleFor(it)) {
                        notificationAnalyzerLogger.info{"${getLogInfo(issueSnapshot)}: skipping cc reporter ${getDebugInfo(it)} - no access to comment"}
                        return@filter false
                    }
                    true
                }.toList()
        ))
    }

    /**
     * Formats the user's id and login for the log messages above.
     */
    private fun getDebugInfo(user: XdUser) = "[${user.xdId}:${user.login}]"

    /**
     * Returns null for every watch folder, so this analysis contributes no watch-folder reason
     * type.
     */
    override fun typeOfReason(watchFolder: XdWatchFolder): String? = null

    /**
     * Both checks must pass. Access to the comment alone is not enough if the issue itself is
     * hidden from the recipient.
     */
    private fun XdIssueComment.isAccessibleFor(recipient: XdUser): Boolean = securityService.isAccessible(this, user = recipient) && securityService.isAccessible(this.issue, user = recipient)
}
