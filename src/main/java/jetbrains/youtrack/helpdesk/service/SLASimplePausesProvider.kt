/*
 * Removes an issue's SLA pause periods from the working intervals of one day. Pauses, as
 * millisecond ranges, are merged in a range set; each working interval is turned into absolute
 * milliseconds on that day and the pauses are clipped to it. The clipped pauses are turned back
 * into seconds of day in the project calendar's time zone and subtracted from the day's intervals.
 * The result is a new WorkDay that keeps the day of week and start. A day with no intervals, or an
 * issue with no pauses, is returned unchanged.
 */
package jetbrains.youtrack.helpdesk.service

import com.google.common.collect.Range
import com.google.common.collect.TreeRangeSet

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.WorkDay
import jetbrains.youtrack.helpdesk.persistent.WorkingInterval
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.slaPausedIntervals

import kotlinx.dnq.query.asSequence

import kotlin.math.max

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.springframework.stereotype.Component

@Component
class SLASimplePausesProvider : PausesProvider() {

    /**
     * Interval bounds are seconds after the day's start, so start 32400 maps to 09:00 of
     * dayStart's date in dayStart's zone.
     */
    internal fun toRange(workDay: WorkDay, interval: WorkingInterval): Range<Long> {
        return Range.open(workDay.dayStart.withTimeAtStartOfDay().plusSeconds(interval.start).millis,
                workDay.dayStart.withTimeAtStartOfDay().plusSeconds(interval.end).millis
        )
    }

    // Converts a millisecond range to seconds of day; the upper bound is kept above the lower one
    private fun toSecondsRange(range: Range<Long>, timeZone: DateTimeZone): Range<Int> {
        val lower = DateTime(range.lowerEndpoint()).toDateTime(timeZone).secondOfDay
        // A pause clipped at the end of a day that works until midnight ends at second 86400, not
        // 0. Range.open rejects equal endpoints, as for a pause within one second.
        val upper = DateTime(range.upperEndpoint()).toDateTime(timeZone).secondOfDay
        val higher = max(lower + 1, if (upper == 0) 24 * 60 * 60 else upper)
        return Range.open(lower, higher)
    }

    override fun applyPauses(workDay: WorkDay, issue: XdIssue, timeZone: DateTimeZone): WorkDay {
        if (!workDay.workingIntervals().iterator().hasNext()) {
            return workDay
        }

        // Overlapping or touching closed-open pauses merge into one range here.
        val pausesTree = TreeRangeSet.create<Long>()
        issue.slaPausedIntervals.asSequence().forEach {
            pausesTree.add(Range.closedOpen(it.start, it.stop))
        }

        if (pausesTree.isEmpty()) {
            return workDay
        }

        val dayIntervals = TreeRangeSet.create<Int>()
        workDay.workingIntervals().forEach {
            dayIntervals.add(Range.open(it.start, it.end))
        }

        val intersections = workDay.workingIntervals().map {
            // subRangeSet clips each pause to this interval, so a pause spanning several days adds
            // only its part inside the interval.
            pausesTree.subRangeSet(toRange(workDay, it))
        }

        // Cut the paused parts out of the working intervals of the day
        intersections.forEach { intervals ->
            intervals.asRanges()
                    .filter { it.hasLowerBound() && it.hasUpperBound() && it.upperEndpoint() != it.lowerEndpoint() }
                    .forEach {
                        // Removing an open range leaves its endpoints in the set: (32400, 64800)
                        // minus (43200, 46800) leaves (32400, 43200] and [46800, 64800).
                        dayIntervals.remove(toSecondsRange(it, issue.project.helpDeskSettings.calendar.timezone))
                    }
        }
        return object : WorkDay(workDay.dayOfWeek, workDay.dayStart) {
            override fun workingIntervals(): Sequence<WorkingInterval> {
                // Ranges with no width are dropped, and the remaining endpoints become intervals
                // whatever their bound type.
                return dayIntervals.asRanges()
                        .filter { it.hasLowerBound() && it.hasUpperBound() && it.upperEndpoint() != it.lowerEndpoint() }
                        .map { WorkingInterval(it.lowerEndpoint(), it.upperEndpoint()) }
                        .asSequence()
            }
        }
    }
}
