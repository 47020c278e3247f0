package jetbrains.youtrack.helpdesk.persistent

import kotlin.sequences.Sequence

import org.joda.time.DateTime

open class SimpleWorkDay(dayOfWeek: Int,
                         dayStart: DateTime,
                         private val startSeconds: Int,
                         private val stopSeconds: Int) : WorkDay(dayOfWeek, dayStart) {
  /**
   * Equal start and stop seconds mean a day with no working time. Such a day yields no interval at
   * all.
   */
  override fun workingIntervals(): Sequence<WorkingInterval> {
    return if (startSeconds != stopSeconds) sequenceOf(WorkingInterval(startSeconds, stopSeconds))
    else sequenceOf()
  }
}
