/*
 * Change handler for an issue that runs in the AFTER group at priority 0 and clears the issue's
 * SLA fields unless slaActive was set to true first.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.HandlerGroup
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.resetSlaFields

class SlaSelectorEntityChangeHandler(
        issue: XdIssue) : EntityChangeHandler<XdIssue>(
        issue, EntityChangeHandler.Priority(HandlerGroup.AFTER, 0)) {

    /**
     * Starts false, so the reset happens unless a caller sets this before doInvoke runs.
     */
    var slaActive: Boolean = false

    override fun doInvoke(): InvocationResult {
        if (!slaActive) {
            entity.resetSlaFields(null)
        }
        // The same result is returned whether or not the fields were reset.
        return InvocationResult(false, InvocationPolicy.INDIFFERENT)
    }
}
