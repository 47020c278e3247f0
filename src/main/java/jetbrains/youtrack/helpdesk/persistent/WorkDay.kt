/*
 * Base for one calendar day whose working hours subclasses expose as intervals.
 */
package jetbrains.youtrack.helpdesk.persistent

import kotlin.sequences.Sequence
import org.joda.time.DateTime

abstract class WorkDay(val dayOfWeek: Int, val dayStart: DateTime) {

    abstract fun workingIntervals(): Sequence<WorkingInterval>
}
