/*
 * Handles scheduled "sla" events for an issue by parsing the event string into an SLA name and a
 * field name. It finds the matching rule attached to the issue's project and hands it the event
 * with a context built from the issue, the rule and the field's guard context key. Processing
 * stops with a warning, and the rule is not handled, when no rule matches, the project's help desk
 * settings are disabled, or the field is not among the project's SLA fields.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.charisma.customfields.api.name
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.attachedApplicableSlaRules
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.slaFields
import jetbrains.youtrack.workflow.scheduled.ScheduledEventReceiver
import jetbrains.youtrack.workflow.scheduled.ScheduledEventsQueue
import org.springframework.stereotype.Component

@Component
class SlaScheduledEventReceiver : ScheduledEventReceiver {

    override val receiverType = "sla"

    override fun receive(issue: XdIssue, event: String) {

        val timeEvent = SlaTimeEvent.fromString(event)
        val project = issue.project

        val logger = ScheduledEventsQueue.logger

        // The event's SLA name is compared with each rule's fqName, and the first match wins if
        // several share it.
        val slaRule = issue.project.attachedApplicableSlaRules.firstOrNull { it.fqName == timeEvent.slaName }
            ?: return logger.warn { "Can't find SLA [${timeEvent.slaName}]" }

        if (!project.helpDeskSettings.enabled) {
            logger.warn { "No help desk settings available for project [${project.shortName}]" }
            return
        }

        val projectField = project.slaFields.firstOrNull { it.name == timeEvent.fieldName }
            ?: return logger.warn { "No field ${timeEvent.fieldName} is set as an SLA field in project [${project.shortName}]" }

        val fieldName = projectField.name

        // Context key declared for the field in the rule's Issue requirements, or the field name itself
        val guardCtxName = slaRule.requirements.firstOrNull { it.name == "Issue" }?.let {
            it.fields?.firstOrNull { it.name == fieldName }?.ctxKey
        } ?: fieldName

        // The rule receives the resolved context key, not the raw field name, so guard code sees
        // the field under the name its requirements declared.
        val context = SlaEventContext(issue,
                slaRule,
                guardCtxName)
        slaRule.handle(timeEvent, context)
    }
}
