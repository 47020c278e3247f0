/*
 * Defines the notification that confirms to a reporter a ticket submitted through an online form;
 * it is registered as bean helpdeskOnlineFormConfirmation. The case belongs to the helpdesk group
 * through its base class. It declares a localized email header, the variables its templates may
 * use and the footer template its email body needs. It also fills preview data from the test
 * issue. The top-level property fetches the same bean from the service locator.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.charisma.service.locationService
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.commentFromReplyNotificationProperty
import jetbrains.youtrack.notifications.main.threadSubjectNotificationProperty
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("helpdeskOnlineFormConfirmation")
class HelpdeskOnlineFormConfirmationNotificationCase : HelpdeskReporterNotificationCase(
        "onlineFormConfirmation",
        "HelpdeskOnlineFormConfirmationNotificationCase.title",
        "HelpdeskOnlineFormConfirmationNotificationCase.description",
        "helpdesk_online_form_confirmation") {

    /**
     * Ordinal 0, below the 4 used by the reporter reminder case.
     */
    override val ordinal: Int = 0

    /**
     * A new header object is built on each read, and its value is localized at the moment it is
     * read. The alias FF_OFC stays fixed.
     */
    override val header: NotificationHeader
        get() = object : NotificationHeader {
            override val value: String
                get() = localizer.localizedMsg("HelpdeskOnlineFormConfirmationNotificationCase.header")
            override val alias: String
                get() = "FF_OFC"
        }

    /**
     * These are the properties a template for this case can reference, and the preview data below
     * sets each one of them.
     */
    override val availableVariables: Set<NotificationDataProperty<*>>
        get() = setOf(issueNotificationProperty, emailConfirmationLinkNotificationProperty, recipientNotificationProperty,
                threadSubjectNotificationProperty, commentFromReplyNotificationProperty)

    /**
     * Only the email body pulls in the helpdesk footer template; every other component type needs
     * no extra template.
     */
    override fun requiresTemplates(type: NotificationComponentType) = when(type) {
        NotificationComponentType.EMAIL_BODY -> listOf(helpdeskFooterTemplate)
        else -> emptyList()
    }

    /**
     * Builds preview data from the test issue. The confirmation link is the absolute URL of that
     * issue's page, the thread subject is its readable ID, and the comment-from-reply flag is
     * true.
     */
    override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
        val xdIssue = previewTestDataBuilder.issue
        data.set(recipientNotificationProperty, recipient.entity)
        data.set(emailConfirmationLinkNotificationProperty, locationService.getAbsoluteUrl("/issues/${xdIssue.idReadable}"))
        data.set(issueNotificationProperty, IssueEntitySnapshotAdapter(xdIssue))
        data.set(threadSubjectNotificationProperty, xdIssue.idReadable)
        data.set(commentFromReplyNotificationProperty, true)
    }
}

/**
 * Resolved from the service locator on every access rather than held in a field.
 */
val helpdeskOnlineFormConfirmation: NotificationCase get() = ServiceLocator.getBean("helpdeskOnlineFormConfirmation") as NotificationCase
