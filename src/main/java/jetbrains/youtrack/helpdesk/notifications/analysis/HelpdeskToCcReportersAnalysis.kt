/*
 * For helpdesk projects, finds ticket CC users who are project reporters and would otherwise miss
 * a new comment, and records them on the notification analysis result.
 * analyzeTransactionalWithRevert passes each notifiable secure comment event to
 * analyseCcReporters. That method collects the CC reporters and chooses a branch from whether the
 * comment author and the ticket reporter are reporters. analyzeMissedCcReporters or
 * analyzeCcReporters then drops users without email or access and attaches one HelpdeskReason
 * naming all remaining users. Nothing is shared between calls except the result object passed in.
 */
package jetbrains.youtrack.helpdesk.notifications.analysis

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.heldesk.helpdeskEmailChannel
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.category.comment.commentsCategory
import jetbrains.youtrack.helpdesk.persistent.ticketCCUsers
import jetbrains.youtrack.notifications.analyzer.notificationAnalyzerLogger
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator
import jetbrains.youtrack.notifications.analyzer.IssueNotificationAnalysisResultImpl
import jetbrains.youtrack.notifications.analyzer.analysis.IssueSnapshotNotificationAnalysis
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.security.securityService
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class HelpdeskToCcReportersAnalysis : IssueSnapshotNotificationAnalysis {
    override val order: Int = 5

    override fun getLogInfo(issue: XdIssue) = "[${issue.idReadable}:reporter comment analysis for missed ccs]"

    override fun shouldSkip(issue: XdIssue, mergeAccumulator: EventMergeAccumulator): Boolean {
        // Only HELPDESK-type projects are analysed; every other project type is skipped.
        return issue.project.type != XdProjectType.HELPDESK
    }

    override fun analyzeTransactionalWithRevert(issueSnapshot: XdIssue,
                                                mergeAccumulator: EventMergeAccumulator,
                                                result: IssueNotificationAnalysisResultImpl) {
        // Only comment events matter here; each matching event is analysed on its own and may add
        // its own reason.
        val targetCategory = commentsCategory
        mergeAccumulator.notifiableSecureEvents
                .filter { it.category == targetCategory }
                .forEach {
                    analyseCcReporters(issueSnapshot, it, result)
                }
    }

    private fun analyseCcReporters(issueSnapshot: XdIssue, event: Event, result: IssueNotificationAnalysisResultImpl) {
        val project = issueSnapshot.project
        val comment = event.target.toXd<XdIssueComment>()

        // get all reporters from cc
        val ccReporters = issueSnapshot.ticketCCUsers
                .asSequence()
                .filter { ccUser -> projectReportersProvider.isReporter(ccUser, project) }
                .toList()

        // With no CC reporters there is nobody to add, so the author and reporter checks are
        // skipped.
        if (ccReporters.isEmpty()) return
        notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: found ${ccReporters.size} cc reporters" }
        val reporterComment = projectReportersProvider.isReporter(comment.author, project)
        val reporterTicket = projectReportersProvider.isReporter(issueSnapshot.reporter, project)
        // Example: a reporter author goes to analyzeMissedCcReporters whatever the ticket reporter
        // is. A non-reporter author on a non-reporter ticket goes to analyzeCcReporters. A
        // non-reporter author on a reporter's ticket matches no branch, so nothing is recorded.
        when {
            reporterComment && reporterTicket -> analyzeMissedCcReporters(comment, ccReporters, issueSnapshot, result)
            reporterComment && !reporterTicket -> analyzeMissedCcReporters(comment, ccReporters, issueSnapshot, result)
            reporterComment.not() && reporterTicket.not() -> analyzeCcReporters(comment, ccReporters, issueSnapshot, result)
        }
    }

    private fun analyzeMissedCcReporters(comment: XdIssueComment, ticketCCReporters: List<XdUser>, issueSnapshot: XdIssue, result: IssueNotificationAnalysisResultImpl) {
        // CC addresses sent with this comment through the email channel; reporters listed there
        // are treated as already notified.
        val emailCCs = helpdeskEmailChannel.getCCEmailsFor(comment)
        val ticketMissedCCReporters = ticketCCReporters
                .filter { ccReporter ->
                    val ccEmail = ccReporter.email
                    when {
                        // Each skip branch logs its reason, and `.let { false }` turns the log
                        // call into a false filter result.
                        ccEmail == null -> notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping cc reporter ${ccReporter.debugId()} - no email" }.let { false }
                        ccEmail in emailCCs -> notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping cc reporter ${ccReporter.debugId()} - notified as email cc" }.let { false }
                        isAccessibleFor(comment, ccReporter).not() -> notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping cc reporter ${ccReporter.debugId()} - no access" }.let { false }
                        else -> true
                    }
                }
        if (ticketMissedCCReporters.isEmpty()) return
        // The reason lists every remaining CC reporter but is stored under the composite reason of
        // the first one only, with the flag set to true.
        result.getOrCreateUserCompositeReason(ticketMissedCCReporters.first()).addHelpdeskReason(HelpdeskReason(comment, ticketMissedCCReporters, true))
    }

    private fun analyzeCcReporters(comment: XdIssueComment, ticketCCReporters: List<XdUser>, issueSnapshot: XdIssue, result: IssueNotificationAnalysisResultImpl) {
        // Unlike analyzeMissedCcReporters, the email CC list of the comment is not checked here,
        // so only missing email and missing access exclude a user.
        val ccReportersWithAccess = ticketCCReporters
                .filter { ccReporter ->
                    when {
                        ccReporter.email == null -> notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping cc reporter ${ccReporter.debugId()} - no email" }.let { false }
                        isAccessibleFor(comment, ccReporter).not() -> notificationAnalyzerLogger.info { "${getLogInfo(issueSnapshot)}: skipping cc reporter ${ccReporter.debugId()} - no access" }.let { false }
                        else -> true
                    }
                }
        if (ccReportersWithAccess.isEmpty()) return
        result.getOrCreateUserCompositeReason(ccReportersWithAccess.first()).addHelpdeskReason(HelpdeskReason(comment, ccReportersWithAccess, true))
    }

    private fun XdUser.debugId() = "[${xdId}:${login}]"

    /**
     * Returns null for every watch folder.
     */
    override fun typeOfReason(watchFolder: XdWatchFolder): String? = null

    /**
     * A recipient qualifies only if both the comment itself and its issue are accessible to that
     * user.
     */
    private fun isAccessibleFor(comment: XdIssueComment, recipient: XdUser): Boolean {
        return securityService.isAccessible(comment, user = recipient) &&
                securityService.isAccessible(comment.issue, user = recipient)
    }

}
