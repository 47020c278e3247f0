/*
 * Defines the notification case for workflow errors on online forms, registered as the Spring bean
 * onlineFormWorkflow that the matching accessor looks up. It belongs to the miscellaneous group
 * and offers five template variables, all of which extendWithTestData fills for previews.
 * isEnabled returns false for every project. A preview needs at least one stored XdFeedbackForm,
 * otherwise it throws.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.exceptionNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.previewTestDataBuilder
import jetbrains.youtrack.api.workflow.exceptions.WorkflowException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.helpdesk.Localization
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.miscellaneousGroup
import kotlinx.dnq.query.firstOrNull

import org.springframework.stereotype.Component

@Component("onlineFormWorkflow")
open class OnlineFormWorkflowNotificationCase : AbstractNotificationCase(
    "onlineFormWorkflow", "OnlineFormWorkflowNotificationCase.title", "OnlineFormWorkflowNotificationCase.description", "online_form_workflow"
) {

  override val parent: NotificationGroup
    get() {
      return miscellaneousGroup
    }

  /**
   * The header object is built once and then reused, but its value is still localized on each read
   * because value is a getter.
   */
  override val header: NotificationHeader by lazy {
    object : NotificationHeader {
      override val value: String get() = localizer.localizedMsg("OnlineFormWorkflowNotificationCase.Workflow_Errors")
      override val alias: String get() = "FF_ADM"
    }
  }

  override val availableVariables: Set<NotificationDataProperty<*>>
    get() {
      return setOf(
        issueNotificationProperty,
        recipientNotificationProperty,
        onlineFormNotificationProperty,
        scriptNameNotificationProperty,
        exceptionNotificationProperty
      )
    }

  override fun extendWithTestData(data: NotificationData, recipient: XdUser) {
    val issue: XdIssue = previewTestDataBuilder.issue
    // Uses the first stored feedback form; when none exists, the preview fails with
    // IllegalArgumentException carrying the localized no-form message.
    val form: XdFeedbackForm = XdFeedbackForm.all().firstOrNull() ?: throw IllegalArgumentException(Localization.noFeedbackFormSetup())
    data.set(recipientNotificationProperty, recipient.entity)
    data.set(onlineFormNotificationProperty, OnlineFormDTO(form))
    data.set(scriptNameNotificationProperty, "test script name")
    data.set(issueNotificationProperty, IssueEntitySnapshotAdapter(issue))
    // Sample exception for a workflow named my-workflow, whose message key is filled with the
    // argument xxx for its {0} placeholder.
    data.set(exceptionNotificationProperty, WorkflowException(null, "my-workflow", LocalizationObject("FieldRequiredException.{0}_is_required", *arrayOf<Any>("xxx"))))
  }

  /**
   * Returns false whatever the project.
   */
  override fun isEnabled(project: XdProject): Boolean = false
}
