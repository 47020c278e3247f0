/*
 * Time event whose text is the quoted SLA name and field name joined by a colon, which fromString
 * splits back apart.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.youtrack.workflow.model.TimeEvent

class SlaTimeEvent(val slaName: String, val fieldName: String) : TimeEvent("${quote(slaName)}:${quote(fieldName)}") {
    companion object {
        fun fromString(event: String): SlaTimeEvent {
            val splitted = event.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
            // Example: "a:b" gives slaName a and fieldName b; any parts after the second are
            // ignored.
            return SlaTimeEvent(splitted[0], splitted[1])
        }
    }
}
