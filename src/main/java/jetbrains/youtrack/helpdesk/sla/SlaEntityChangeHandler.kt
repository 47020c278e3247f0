/*
 * Wraps one SLA rule as a cyclic change handler on an issue, which runs the rule's before-flush
 * handling. All handlers built for one issue share a single selector, and once any rule executes
 * it sets the selector's slaActive flag so the rest skip. Equality depends only on rule and issue.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.HandlerGroup
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext

class SlaEntityChangeHandler(issue: XdIssue, val rule: SlaRule, val project: XdProject, val slaSelector: SlaSelectorEntityChangeHandler) :
        EntityChangeHandler<XdIssue>(issue, EntityChangeHandler.Priority(HandlerGroup.CYCLIC, 0)) {

    override fun doInvoke(): InvocationResult {
        // Another rule already applied to this issue, so skip this one while keeping it eligible
        // under the conditional policy.
        if (slaSelector.slaActive)
            return InvocationResult(false, InvocationPolicy.CONDITIONAL)

        // The rule's event context is built from this transaction-scoped change container, so
        // handling cannot proceed without it.
        val iterableChangesContainer = scriptingContextHolder.tail ?: throw IllegalStateException("No transaction-scoped context available")
        val executed = rule.handle(Event.BEFORE_FLUSH, EventContext(iterableChangesContainer, entity, rule, project))
        if (executed)
            slaSelector.slaActive = true
        // An executed rule is not invoked again; a rule that did not execute stays conditional and
        // may be retried.
        return if (executed) InvocationResult(true, InvocationPolicy.DONT_INVOKE) else InvocationResult(false, InvocationPolicy.CONDITIONAL)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SlaEntityChangeHandler) return false
        if (rule != other.rule) return false
        if (entity != other.entity) return false
        return true
    }

    override fun hashCode(): Int {
        var result = rule.hashCode()
        result = 31 * result + entity.hashCode()
        return result
    }
}
