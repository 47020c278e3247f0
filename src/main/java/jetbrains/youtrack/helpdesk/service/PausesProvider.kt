/*
 * Adjusts a WorkDay for one issue, returning the day whose working intervals remain after its
 * pauses.
 */
package jetbrains.youtrack.helpdesk.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.WorkDay
import org.joda.time.DateTimeZone

abstract class PausesProvider {
    abstract fun applyPauses(workDay: WorkDay, issue: XdIssue, timeZone: DateTimeZone): WorkDay
}
