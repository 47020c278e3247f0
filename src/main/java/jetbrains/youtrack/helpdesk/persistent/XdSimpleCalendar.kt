/*
 * A work-days calendar entity keeps one child entry per weekday plus a timezone id, answers what
 * working window applies at a given instant, and checks its weekday entries before every flush.
 * new() seeds seven default entries. getWorkDay maps an instant onto the matching entry and clips
 * its start to the current minute. beforeFlush runs checkConstraints and throws every collected
 * violation in a single exception.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.charisma.date.suitableTimezones
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren1_N
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

@ApiClass
@ApiDoc("Represents a work days calendar in YouTrack.")
class XdSimpleCalendar(entity: Entity) : XdCalendar(entity) {

    companion object : XdNaturalEntityType<XdSimpleCalendar>("SimpleCalendar", TransientStoreContainer) {

        /**
         * Adds one default entry for each index 0 through 6, which gives the count that
         * checkConstraints accepts.
         */
        fun new(): XdSimpleCalendar {
            return new {
                for (i in 0..6) {
                    days.add(XdSimpleCalendarDay.newDefault(i))
                }
            }
        }
    }

    var timezoneId by xdStringProp()
    val days by xdChildren1_N(XdSimpleCalendarDay::calendar)

    /**
     * The getter resolves the zone from timezoneId through suitableTimezones on every read, and
     * the setter stores only the zone's id string.
     */
    var timezone: DateTimeZone
        get() = suitableTimezones.getTimezone(timezoneId)
        set(value) {
            timezoneId = value.id
        }

    /**
     * The project argument is ignored, so every project sees this calendar's own timezone.
     */
    override fun getTimeZone(project: XdProject): DateTimeZone = timezone

    override fun beforeFlush() {
        super.beforeFlush()

        val exceptions = checkConstraints()

        if (exceptions.isNotEmpty()) {
            throw ConstraintsValidationException(exceptions)
        }
    }

    // In Joda, Monday is 1 and Sunday is 7. In YouTrack API it's 0..6, with Sunday being 0
    private val DateTime.youtrackDayOfWeek get() = dayOfWeek % 7

    /**
     * Minutes are converted to seconds of the day. With workStarts 540 and workEnds 1080 at 10:30
     * (minute 630), the window is 37800 to 64800. At 18:30 (minute 1110), start is 66600, which is
     * not below stop, so the day is empty. Both results take Joda's 1..7 day number.
     */
    override fun getWorkDay(initialTime: Long, timezone: DateTimeZone): WorkDay {
        val day = DateTime(initialTime).toDateTime(timezone)

        // Sunday's Joda value 7 becomes 0, and Monday through Saturday keep 1 through 6.
        val calendarDay = days.filter { it.dayOfWeek eq day.youtrackDayOfWeek }.first()

        if (calendarDay.active) {
            val start = Math.max(calendarDay.workStarts, day.minuteOfDay) * 60
            val stop = calendarDay.workEnds * 60

            if (stop <= start) {
                return EmptyWorkDay(day.dayOfWeek, day.withTimeAtStartOfDay())
            }

            return SimpleWorkDay(day.dayOfWeek, day.withTimeAtStartOfDay(), start, stop)
        } else {
            return EmptyWorkDay(day.dayOfWeek, day.withTimeAtStartOfDay())
        }
    }

    /**
     * Every check runs and adds to the same set, so one failure does not hide the others.
     */
    fun checkConstraints(): Set<DataIntegrityViolationException> {
        val daysList = days.toList()
        val exceptions = mutableSetOf<DataIntegrityViolationException>()

        if (daysList.size !in 1..7) {
            val message = "Calendar should contain from 1 to 7 day entries. Contains ${daysList.size}"
            exceptions.add(
                SimplePropertyValidationException(
                    message,
                    message,
                    entity as TransientEntity,
                    XdSimpleCalendar::days.getDBName()
                )
            )
        }

        // Each of 0..6 is removed once, which leaves only repeated or out-of-range values. For
        // example, [1, 1, 2] becomes [1].
        val duplicatingDaysOfWeek = daysList.map { it.dayOfWeek }.toMutableList()
        for (i in 0..6) {
            duplicatingDaysOfWeek.remove(i)
        }

        if (duplicatingDaysOfWeek.isNotEmpty()) {
            val message = "Calendar contains duplicating days ${duplicatingDaysOfWeek.joinToString()}"
            exceptions.add(
                SimplePropertyValidationException(
                    message,
                    message,
                    entity as TransientEntity,
                    XdSimpleCalendar::days.getDBName()
                )
            )
        }

        // An entry counts only if it is active and workEnds exceeds workStarts.
        if (daysList.none { it.active && it.workEnds - it.workStarts > 0 }) {
            val message = "At least one day should be active and have non-zero amount of working minutes"
            exceptions.add(
                SimplePropertyValidationException(
                    message,
                    message,
                    entity as TransientEntity,
                    XdSimpleCalendar::days.getDBName()
                )
            )
        }

        return exceptions
    }
}
