package jetbrains.youtrack.helpdesk.persistent

import kotlin.sequences.Sequence

import org.joda.time.DateTime

open class SimpleWorkDay(dayOfWeek: Int,
                         dayStart: DateTime,
                         private val startMinutes: Int,
                         private val stopMinutes: Int) : WorkDay(dayOfWeek, dayStart) {
  /**
   * Equal start and stop minutes mean a day with no working time. Such a day yields no interval at
   * all.
   */
  override fun workingIntervals(): Sequence<WorkingInterval> {
    return if (startMinutes != stopMinutes) sequenceOf(WorkingInterval(startMinutes, stopMinutes))
    else sequenceOf()
  }
}
