// Stand-in of the host's notification analyzer: runs the issue analyses in order and collects each user's reasons.
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.analyzer.analysis.IssueSnapshotNotificationAnalysis
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KotlinLogging
import org.springframework.stereotype.Component

val notificationAnalyzerLogger = KotlinLogging.logger("jetbrains.youtrack.notifications.analyzer")

/** The events of one issue merged for one notification batch; mask is the change kinds they carry. */
class EventMergeAccumulator(val notifiableSecureEvents: List<Event>, val mask: Int)

class IssueNotificationAnalysisResultImpl {
    val reasons = LinkedHashMap<XdUser, NotificationReason>()

    fun getOrCreateUserCompositeReason(user: XdUser): NotificationReason = reasons.getOrPut(user) { NotificationReason(user) }
}

/** A reason that comes from a subscription (watch rule). */
abstract class WatchFolderReason(val watchRule: XdWatchRule, val reasonIssueId: String) : Reason {
    override val issueId: String get() = reasonIssueId
    override val underlyingEntityId: String get() = watchRule.xdId
    override val underlyingEntity: Entity get() = watchRule.entity
    override val mask: Int get() = watchRule.mask
    open val debugInfo: String get() = underlyingEntityId
}

@Component("issueNotificationAnalyzer")
class IssueNotificationAnalyzer {
    fun analyze(issue: XdIssue, accumulator: EventMergeAccumulator): IssueNotificationAnalysisResultImpl {
        val result = IssueNotificationAnalysisResultImpl()
        ServiceLocator.context.getBeansOfType(IssueSnapshotNotificationAnalysis::class.java).values
            .sortedBy { it.order }
            .filterNot { it.shouldSkip(issue, accumulator) }
            .forEach { it.analyzeTransactionalWithRevert(issue, accumulator, result) }
        return result
    }
}
