// Stand-in of the host's issue notification analyses: each finds the users to notify about a batch of issue changes.
package jetbrains.youtrack.notifications.analyzer.analysis

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.analyzer.EventMergeAccumulator
import jetbrains.youtrack.notifications.analyzer.IssueNotificationAnalysisResultImpl
import jetbrains.youtrack.persistent.XdWatchFolder

interface IssueSnapshotNotificationAnalysis {
    /** Analyses run by ascending order. */
    val order: Int
    fun getLogInfo(issue: XdIssue): String
    fun shouldSkip(issue: XdIssue, mergeAccumulator: EventMergeAccumulator): Boolean
    fun analyzeTransactionalWithRevert(issueSnapshot: XdIssue, mergeAccumulator: EventMergeAccumulator, result: IssueNotificationAnalysisResultImpl)
    fun typeOfReason(watchFolder: XdWatchFolder): String?
}

/** A subscription mask matches changes when they share a kind. */
fun Int.match(changesMask: Int): Boolean = this and changesMask != 0
