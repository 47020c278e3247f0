/*
 * Builds the SLA change handlers for an issue: one per applicable SLA rule in the project's sorted
 * order, plus the shared selector appended last. It builds nothing when the rule engine is off,
 * when the entity is not an issue in a helpdesk-enabled project, or when the issue is neither
 * reported nor becoming reported.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.workflow.configuration.ChangeHandlersFactory
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.sortedApplicableSlaRules
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

@Component
class SlaEntityChangeHandlersFactory : ChangeHandlersFactory {
    override fun create(entity: XdEntity): Iterable<EntityChangeHandler<*>> {
        if (ruleEngineDisabled.isOn) return listOf()
        if (entity !is XdIssue || !entity.project.helpDeskSettings.enabled)
            return listOf()

        if (!entity.isReported && !entity.becomesReported)
            return listOf()

        val project = entity.project
        val slaRuleObjects = project.sortedApplicableSlaRules
        val selector = SlaSelectorEntityChangeHandler(entity)
        return slaRuleObjects.map { SlaEntityChangeHandler(entity, it, project, selector) } + selector
    }
}
