/*
 * Defines the helpdesk reporter notification case that sends an email channel confirmation, keyed
 * emailChannelConfirmation with localized title, description and header. Its templates may use the
 * issue, the confirmation link, the recipient, the thread subject and the comment-from-reply flag.
 * Preview data comes from the preview issue, with an absolute link to that issue standing in as
 * the confirmation URL. Email bodies also need the helpdesk footer template.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.charisma.service.locationService
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.commentFromReplyNotificationProperty
import jetbrains.youtrack.notifications.main.threadSubjectNotificationProperty
import org.springframework.stereotype.Component

@Component("helpdeskEmailChannelConfirmationCase")
class HelpdeskEmailChannelConfirmationNotificationCase : HelpdeskReporterNotificationCase(
        "emailChannelConfirmation",
        "HelpdeskEmailChannelConfirmationNotificationCase.title",
        "HelpdeskEmailChannelConfirmationNotificationCase.description",
        "helpdesk_email_channel_confirmation") {

    /**
     * Ordinal 1, one below the comment-for-reporter case's 2.
     */
    override val ordinal: Int
        get() = 1

    /**
     * Rebuilt on every read, with the value localized on each access and the alias fixed at
     * FF_ECC.
     */
    override val header: NotificationHeader
        get() = object : NotificationHeader {
            override val value: String
                get() = localizer.localizedMsg("HelpdeskEmailChannelConfirmationNotificationCase.header")

            override val alias: String
                get() = "FF_ECC"
        }

    /**
     * No comment or channel properties here, unlike the comment case; extendWithTestData sets all
     * five listed properties.
     */
    override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(
                issueNotificationProperty,
                emailConfirmationLinkNotificationProperty,
                recipientNotificationProperty,
                threadSubjectNotificationProperty,
                commentFromReplyNotificationProperty
        )

    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        val xdIssue = previewTestDataBuilder.issue

        data[recipientNotificationProperty] = recipient.entity
        // The preview link points at the issue page: for an issue with readable ID DEMO-7 it is
        // the absolute form of /issues/DEMO-7.
        data[emailConfirmationLinkNotificationProperty] = locationService.getAbsoluteUrl("/issues/${xdIssue.idReadable}")
        data[issueNotificationProperty] = IssueEntitySnapshotAdapter(xdIssue)
        data[threadSubjectNotificationProperty] = xdIssue.summary
        data[commentFromReplyNotificationProperty] = true
    }

    /**
     * Only EMAIL_BODY gets a template, the helpdesk footer; other component types get an empty
     * list.
     */
    public override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> {
        return if (type === NotificationComponentType.EMAIL_BODY) listOf(helpdeskFooterTemplate) else emptyList()
    }
}
