/*
 * Turns a workflow rule failure on a feedback-form issue into a notification to the project leader
 * through the online-form workflow case, and reports whether it did so.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.notificationService
import jetbrains.youtrack.api.notifications.exceptionNotificationProperty
import jetbrains.youtrack.api.workflow.configuration.IgnoredRuleExceptionsHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.notifications.main.integrationConfigurationNotificationProperty
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

@Component
open class FeedbackIgnoredRuleExceptionsHandler : IgnoredRuleExceptionsHandler {
    // Reports a failed workflow rule on an issue from a feedback form to the project leader
    override fun handle(target: XdEntity, ruleName: String, ex: RuntimeException): Boolean {
        // Only issues carry a channel, so any other entity returns false without sending anything.
        if (target !is XdIssue) {
            return false
        }

        // Issues from another channel type, or with no channel, are declined the same way.
        val form = (target.channel as? XdFeedbackForm) ?: return false

        // The recipient is the leader of the project that owns the form's parent, and the issue is
        // passed as the notification's subject entity.
        notificationService.notifyCase(
            onlineFormWorkflow,
            form.parent.project.leader,
            target
        ) {
            // The template gets the exception, a DTO built from the form, the failing rule's name
            // and the form's underlying entity as the integration configuration.
            this[exceptionNotificationProperty] = ex
            this[onlineFormNotificationProperty] = OnlineFormDTO(form)
            this[scriptNameNotificationProperty] = ruleName
            this[integrationConfigurationNotificationProperty] = form.entity
        }
        return true
    }
}
