/*
 * Finds the time reached after a number of working minutes from a start time. It walks the
 * calendar day by day, in the calendar's time zone for the issue's project. Each WorkDay may first
 * pass through every PausesProvider in list order before its intervals are consumed.
 */
package jetbrains.youtrack.helpdesk.service

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.XdCalendar
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class AfterMinutesCalculator {
    @Autowired
    lateinit var pausesProviders: List<PausesProvider>

    fun afterMinutes(
        calendar: XdCalendar,
        initialTime: Long,
        minutes: Int,
        issue: XdIssue,
        considerPauses: Boolean = true
    ): Long {
        val timeZone: DateTimeZone = calendar.getTimeZone(issue.project)
        val initialTimeAdjusted = DateTime(initialTime).toDateTime(timeZone)
        // Intervals hold second offsets from dayStart. Zero or fewer minutes skip the loop and
        // reach the exception.
        var remainingSeconds = minutes * 60
        var currentTime = initialTimeAdjusted
        while (remainingSeconds > 0) {
            var workDay = calendar.getWorkDay(currentTime.millis, timeZone)
            if (considerPauses) {
                for (provider in pausesProviders) {
                    workDay = provider.applyPauses(workDay, issue, timeZone)
                }
            }
            for (interval in workDay.workingIntervals()) {
                // Example: 90 minutes is 5400 seconds, which fits a 32400–43200 interval. The
                // result is dayStart plus 37800 seconds, 10:30, keeping the start time's seconds
                // and millis.
                if (remainingSeconds <= interval.end - interval.start) {
                    return workDay.dayStart.plusSeconds(
                        remainingSeconds + interval.start + initialTimeAdjusted.secondOfMinute
                    ).withMillisOfSecond(
                        initialTimeAdjusted.millisOfSecond
                    ).millis
                }
                remainingSeconds -= interval.end - interval.start
            }
            currentTime = currentTime.plusDays(1).withTimeAtStartOfDay()
        }
        throw IllegalStateException("We should not reach this place")
    }
}
