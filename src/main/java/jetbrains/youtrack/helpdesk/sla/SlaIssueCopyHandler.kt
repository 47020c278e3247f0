/*
 * When an issue is copied, carries its current SLA and SLA entry time over to the copy, so the
 * copy keeps the same SLA state.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.charisma.plugin.IssueCopyHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.currentSla
import jetbrains.youtrack.helpdesk.persistent.slaEnterTime
import org.springframework.stereotype.Component

@Component
class SlaIssueCopyHandler : IssueCopyHandler {
    override fun handle(from: XdIssue, to: XdIssue) {
        to.currentSla = from.currentSla
        to.slaEnterTime = from.slaEnterTime
    }
}
