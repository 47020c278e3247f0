/*
 * Defines the reminder sent to reporters about a pending ticket, as part of the helpdesk group. It
 * supplies a localized header and the variables its templates may use, including a private
 * autoCloseDays property. Its email body needs both the helpdesk footer and the comment templates.
 * Preview data comes from the test issue, which must have at least one comment the logged-in user
 * can read, or building the preview fails.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.threadSubjectNotificationProperty
import jetbrains.youtrack.persistent.comments
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class HelpdeskReporterReminderNotificationCase : HelpdeskReporterNotificationCase(
    "reporterReminder",
    "HelpdeskReporterReminderNotificationCase.title",
    "HelpdeskReporterReminderNotificationCase.description",
    "helpdesk_reporter_pending_ticket_reminder") {

    override val ordinal: Int = 4

    /**
     * The header alias is FF_TR, and the value is localized again on each read.
     */
    override val header: NotificationHeader
        get() = object : NotificationHeader {
            override val value: String
                get() = localizer.localizedMsg("HelpdeskReporterReminderNotificationCase.header")
            override val alias: String
                get() = "FF_TR"
        }

    override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(recipientNotificationProperty, issueNotificationProperty, autoCloseDays, threadSubjectNotificationProperty)

    override fun requiresTemplates(type: NotificationComponentType) = when(type) {
        // The email body needs both the footer and the comment template; other component types
        // need none.
        NotificationComponentType.EMAIL_BODY -> listOf(helpdeskFooterTemplate, helpdeskCommentTemplate)
        else -> emptyList()
    }

    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        val xdIssue = previewTestDataBuilder.issue
        // Takes the last comment the logged-in user may read. If there is none, an
        // IllegalArgumentException is thrown with a localized message naming the issue's readable
        // ID, and no preview data is set.
        val lastComment = xdIssue.comments.asSequence().lastOrNull { it.isAccessible(Operation.READ, loggedInUser) }
        if (lastComment == null) {
            throw IllegalArgumentException(
                localizer.localizedMsg("TestDataBuilder.{0}_does_not_have_comments_to_use_it_as_test_data", xdIssue.idReadable))
        }

        data.set(recipientNotificationProperty, recipient.entity)
        data.set(issueNotificationProperty, IssueEntitySnapshotAdapter(xdIssue))
        // The preview uses 7 days until auto-close. Unlike the online form confirmation, which
        // uses the readable ID, the thread subject here is the issue summary.
        data.set(autoCloseDays, 7)
        data.set(threadSubjectNotificationProperty, xdIssue.summary)
    }

    companion object {
        /**
         * Data property named autoCloseDays that templates of this case can reference; it is
         * private to this class.
         */
        private val autoCloseDays = object : NotificationDataProperty<Int> {
            override val name: String
                get() = "autoCloseDays"
            override val type: String
                get() = String::class.java.simpleName
        }
    }
}
