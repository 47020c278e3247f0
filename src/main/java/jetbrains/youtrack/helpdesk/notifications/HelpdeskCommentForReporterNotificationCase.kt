/*
 * Defines the helpdesk reporter notification case for comments on a ticket, registered under the
 * key commentForReporter with a localized title, description and header. It declares the variables
 * its templates may use, and for email bodies it adds the helpdesk footer and comment templates.
 * For previews, extendWithTestData takes the preview issue, picks a comment the logged-in user can
 * read and fills every declared variable. If no readable comment exists, the preview fails with a
 * localized error.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.commentNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.channelNotificationProperty
import jetbrains.youtrack.notifications.main.commentFromReplyNotificationProperty
import jetbrains.youtrack.notifications.main.threadSubjectNotificationProperty
import jetbrains.youtrack.persistent.comments
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component("helpdeskCommentForReporterNotificationCase")
class HelpdeskCommentForReporterNotificationCase : HelpdeskReporterNotificationCase(
        "commentForReporter",
        "HelpdeskCommentForReporterNotificationCase.title",
        "HelpdeskCommentForReporterNotificationCase.description",
        "helpdesk_comment_for_reporter") {

    /**
     * Ordinal 2, one above the email channel confirmation case, which uses 1.
     */
    override val ordinal: Int
        get() = 2

    /**
     * Each read builds a new header object, and its value calls the localizer on every access; the
     * alias FF_PC stays fixed.
     */
    override val header: NotificationHeader
        get() = object : NotificationHeader {
            override val value: String
                get() = localizer.localizedMsg("HelpdeskCommentForReporterNotificationCase.header")

            override val alias: String
                get() = "FF_PC"
        }

    /**
     * Six properties, and extendWithTestData sets exactly these six, so a preview can render any
     * variable listed here.
     */
    override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(
                recipientNotificationProperty,
                issueNotificationProperty,
                commentNotificationProperty,
                threadSubjectNotificationProperty,
                channelNotificationProperty,
                commentFromReplyNotificationProperty
        )

    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        val xdIssue = previewTestDataBuilder.issue
        // Walks all comments in query order and keeps the last one the logged-in user may read,
        // skipping unreadable ones.
        val comment = xdIssue.comments.asSequence().lastOrNull { it.isAccessible(Operation.READ, loggedInUser) }
        // A preview needs a comment to render, so a missing one aborts it with an error that names
        // the issue's readable ID.
        if (comment == null) {
            throw IllegalArgumentException(localizer.localizedMsg("TestDataBuilder.{0}_does_not_have_comments_to_use_it_as_test_data", xdIssue.idReadable))
        }

        data[recipientNotificationProperty] = recipient.entity
        data[issueNotificationProperty] = IssueEntitySnapshotAdapter(xdIssue)
        data[commentNotificationProperty] = comment.entity
        data[threadSubjectNotificationProperty] = xdIssue.summary
        // Channel is left null, and the comment is flagged as coming from a reply.
        data[channelNotificationProperty] = null
        data[commentFromReplyNotificationProperty] = true
    }

    /**
     * Only EMAIL_BODY needs extra templates, the footer followed by the comment template; every
     * other component type gets an empty list.
     */
    public override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> {
        return if (type === NotificationComponentType.EMAIL_BODY) {
            listOf(helpdeskFooterTemplate, helpdeskCommentTemplate)
        } else {
            emptyList()
        }
    }
}
