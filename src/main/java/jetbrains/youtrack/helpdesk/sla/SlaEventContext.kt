/*
 * Event context of an SLA rule on an issue that also carries the breached field's name, through a
 * sandbox-annotated getter.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.model.EventContext

class SlaEventContext(target: XdIssue, sla: SlaRule, @get:PluginSandbox val breachedField: String) :
        EventContext(target, sla)
