/*
 * Represents a WorkDay for the given day index and start time that has no working intervals at
 * all.
 */
package jetbrains.youtrack.helpdesk.persistent

import kotlin.sequences.Sequence

import org.joda.time.DateTime

class EmptyWorkDay(day: Int, dayStart: DateTime) : WorkDay(day, dayStart) {
    override fun workingIntervals(): Sequence<WorkingInterval> = sequenceOf()
}
