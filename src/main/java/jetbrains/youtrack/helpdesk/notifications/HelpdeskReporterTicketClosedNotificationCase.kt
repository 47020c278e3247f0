/*
 * Defines the notification sent to a helpdesk reporter when a ticket is closed, and registers it
 * as a Spring component that passes four string keys to HelpdeskReporterNotificationCase. The
 * header, variable set and preview data work together: extendWithTestData fills exactly the four
 * properties listed in availableVariables, so a template preview can resolve every variable it
 * offers. Email bodies also pull in the shared helpdesk footer template.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.threadSubjectNotificationProperty

import org.springframework.stereotype.Component

@Component
class HelpdeskReporterTicketClosedNotificationCase : HelpdeskReporterNotificationCase(
  "reporterTicketClosed",
  "HelpdeskReporterTicketClosedNotificationCase.title",
  "HelpdeskReporterTicketClosedNotificationCase.description",
  "helpdesk_reporter_ticket_closed"
) {
  override val ordinal = 5

  /**
   * A new header object is built on each access, and its value getter asks the localizer each time
   * it is read, so the text follows the current localization; the alias stays fixed.
   */
  override val header: NotificationHeader
    get() = object : NotificationHeader {
      override val value: String get() = localizer.localizedMsg("HelpdeskReporterTicketClosedNotificationCase.header")
      override val alias: String get() = "FF_TC"
    }

  override val availableVariables: Set<NotificationDataProperty<*>>
    get() = setOf(
      recipientNotificationProperty,
      issueNotificationProperty,
      responseTimeoutDays,
      threadSubjectNotificationProperty
    )

  /**
   * Preview data takes the recipient from the caller and everything else from the builder's sample
   * issue, which is wrapped in IssueEntitySnapshotAdapter for the issue slot.
   */
  override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
    val issue: XdIssue = previewTestDataBuilder.issue
    data[recipientNotificationProperty] = recipient.entity
    data[issueNotificationProperty] = IssueEntitySnapshotAdapter(issue)
    // 21 is sample data used only for previews.
    data[responseTimeoutDays] = 21
    // The subject comes from the same sample issue, so the previewed subject matches the previewed
    // issue.
    data[threadSubjectNotificationProperty] = issue.summary
  }

  /**
   * Only EMAIL_BODY needs the footer; every other component type gets an empty list and loads no
   * extra templates.
   */
  override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> =
    if (type == NotificationComponentType.EMAIL_BODY) listOf(helpdeskFooterTemplate) else emptyList()

  companion object {
    // Private to this case, so only this class lists or sets responseTimeoutDays; templates refer
    // to it by its name.
    private val responseTimeoutDays = object : NotificationDataProperty<Int> {
      override val name: String get() = "responseTimeoutDays"
      override val type: String get() = String::class.java.simpleName
    }
  }
}
