/*
 * Recalculates an issue's related users whenever its project or any of its public user fields has
 * pending changes, as a workflow change handler. doInvoke runs this check on the handler's own
 * entity.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.charisma.customfields.plugin.hasChanges
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.util.hasChanges

open class TicketRelatedUserChangeHandler(
    issue: XdIssue,
    priority: EntityChangeHandler.Priority
) : EntityChangeHandler<XdIssue>(issue, priority) {
    override fun doInvoke(): InvocationResult {
        processUserCustomFieldsInTicket(entity)
        // The result carries DONT_INVOKE as its invocation policy.
        return InvocationResult(false, InvocationPolicy.DONT_INVOKE)
    }

    private fun processUserCustomFieldsInTicket(issue: XdIssue) {
        // doInvoke passes entity in as issue, so the change checks and the field list both refer
        // to the same issue.
        if (entity.hasChanges(XdIssue::project) || issue.publicUserFields.any { entity.hasChanges(it) }) {
            issue.calculateRelatedUsers()
        }
    }
}
