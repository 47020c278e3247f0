// Stand-in of the host's notification analyzer: batches an issue's changes, runs the issue analyses in order, mails each user found; run after each committed transaction.
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.ChannelNotificationExtension
import jetbrains.youtrack.api.notifications.NotificationMessage
import jetbrains.youtrack.api.notifications.NotificationPersistJob
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.api.notifications.notificationService
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.watch.RuleType
import jetbrains.youtrack.event.category.comment.commentsCategory
import jetbrains.youtrack.event.category.issue.IssueCategoryMixin
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.notifications.analyzer.analysis.IssueSnapshotNotificationAnalysis
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.store.Changes
import kotlinx.dnq.toXd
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

    /** The batch of one issue's changes: an event per posted comment and per changed field; the mask holds their kinds. */
    fun batch(issue: XdIssue, comments: List<XdIssueComment> = emptyList(), changedFields: List<String> = emptyList()): EventMergeAccumulator {
        val events = comments.map { Event(commentsCategory, it.entity, "comments", added = listOf(it)) } +
            changedFields.map { Event(IssueFieldsCategory, issue.entity, it) }
        val mask = (if (comments.isEmpty()) 0 else RuleType.NOTIFY_ON_COMMENT_POST.mask) or
            (if (changedFields.isEmpty()) 0 else RuleType.NOTIFY_ON_ISSUE_UPDATE.mask)
        return EventMergeAccumulator(events, mask)
    }

    /** After a committed transaction: each reported issue with new comments or changed fields (custom fields, summary, description) is notified of that batch, in a transaction of its own. */
    fun notifyCommitted(committed: List<Changes>) {
        val created = committed.flatMap { it.created }.toSet()
        val issues = committed.flatMap { it.updated }.filter { (e, _) -> e.type == XdIssue.entityType && e !in created }
        val posted = created.filter { it.type == XdIssueComment.entityType && !it.isRemoved }
        if (issues.isEmpty() && posted.isEmpty()) return
        val batches = transactional {
            val comments = posted.map { it.toXd<XdIssueComment>() }.groupBy { it.issue }
            val fields = issues.groupBy({ it.first }, { it.second })
                .filterValues { it.first().links["draftOwner"].isNullOrEmpty() }
                .map { (e, snapshots) ->
                    val old = snapshots.first()
                    val now = e.snapshot()
                    val changed = { key: String -> old.props[key] != now.props[key] || old.links[key].orEmpty() != now.links[key].orEmpty() }
                    e.toXd<XdIssue>() to listOf("summary", "description").filter(changed) +
                        XdCustomFieldPrototype.all().asSequence().filter { changed(it.valueKey) }.map { it.name }
                }.toMap()
            (comments.keys + fields.keys).filter { it.isReported && !it.isRemoved }
                .map { Triple(it, comments[it].orEmpty(), fields[it].orEmpty()) }
                .filter { (_, issueComments, changedFields) -> issueComments.isNotEmpty() || changedFields.isNotEmpty() }
        }
        for ((issue, comments, fields) in batches) {
            try {
                transactional { notify(issue, batch(issue, comments, fields)) }
            } catch (e: Exception) {
                notificationAnalyzerLogger.error(e) { "Notifying of ${issue.xdId} failed" }
            }
        }
    }

    /** Mails every user the analyses find: those with a help-desk reason get the plug-in's comment mail, the others the plain ticket mail. */
    fun notify(issue: XdIssue, accumulator: EventMergeAccumulator): List<NotificationMessage> =
        analyze(issue, accumulator).reasons.values.flatMap { reason ->
            if (reason.helpdeskReason != null) helpdeskCommentJobs(reason).map { it.persist() } else listOf(ticketMail(issue, reason, accumulator))
        }

    /** The plug-in's reporter service offers this beyond the host's interface, so it is reached by name. */
    @Suppress("UNCHECKED_CAST")
    private fun helpdeskCommentJobs(reason: NotificationReason): List<NotificationPersistJob> {
        val service = ServiceLocator.getBean("helpdeskReporterService")
        return service.javaClass.getMethod("createHelpdeskCommentNotificationPersistJobs", XdUser::class.java, NotificationReason::class.java)
            .invoke(service, reason.recipient, reason) as List<NotificationPersistJob>
    }

    /** The host's own mail about a changed ticket: its changes and why the user gets it; subject and reply-to from the issue's channel. */
    private fun ticketMail(issue: XdIssue, reason: NotificationReason, accumulator: EventMergeAccumulator): NotificationMessage {
        val channel = ServiceLocator.context.getBeansOfType(ChannelNotificationExtension::class.java).values
            .firstOrNull { ext -> issue.channel?.let { ext.getChannelType().xdClass.isInstance(it) } == true }
        val changes = accumulator.notifiableSecureEvents.mapNotNull { e ->
            val comment = e.added.singleOrNull() as? XdIssueComment
            when {
                e.category != commentsCategory -> "Changed: ${e.memberName}"
                comment != null && security.isAccessible(comment, Operation.READ, reason.recipient) -> "New comment: ${comment.text}"
                else -> null
            }
        }
        val message = NotificationMessage(
            "ticketChanged", listOfNotNull(reason.recipient.email), emptyList(),
            channel?.defineThreadSubject(issue, reason.recipient) ?: "[${issue.idReadable}] ${issue.summary}",
            (listOf("${issue.idReadable} ${issue.summary}") + changes + "You get this as: ${reason.ticketReasons.joinToString { it.name }}").joinToString("\n"),
            channel?.getReplyToEmail(issue)?.let { mapOf("Reply-To" to it) } ?: emptyMap()
        )
        notificationService.outbox += message
        notificationAnalyzerLogger.info { "Mail [ticketChanged] to ${message.to}: ${message.subject}\n${message.body}" }
        return message
    }

    private object IssueFieldsCategory : AbstractEventCategory(), IssueCategoryMixin
}
