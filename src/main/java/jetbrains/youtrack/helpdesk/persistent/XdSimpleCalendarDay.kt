/*
 * Stores one day of a simple calendar: whether it is active, its weekday index, and its working
 * hours as minutes from midnight. Each day belongs to an XdSimpleCalendar through that calendar's
 * days link. newDefault builds an active day with default hours. Before a flush, beforeFlush
 * gathers every range and ordering problem into one set and throws them together. For days that
 * already exist, it also rejects a change to dayOfWeek and adds the parent calendar's own
 * constraint results.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlin.reflect.KMutableProperty1

class XdSimpleCalendarDay(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSimpleCalendarDay>("SimpleCalendarDay", TransientStoreContainer) {
        /**
         * Defaults are workStarts 540 (9 × 60) and workEnds 1080 (18 × 60), so a default day runs
         * from 09:00 to 18:00.
         */
        fun newDefault(dayOfWeek: Int) = new {
            this.dayOfWeek = dayOfWeek
            active = true
            workStarts = 9 * 60
            workEnds = 18 * 60
        }
    }

    var calendar: XdSimpleCalendar by xdParent(XdSimpleCalendar::days)

    var active by xdBooleanProp()

    var dayOfWeek by xdIntProp()

    // minutes from the start of the day
    var workStarts by xdIntProp()

    // minutes from the start of the day
    var workEnds by xdIntProp()

    override fun beforeFlush() {
        super.beforeFlush()
        val violations = mutableSetOf<DataIntegrityViolationException>()
        // Reads the Int property and records a violation, tagged with the property's database
        // name, when the value is outside min..max inclusive. For example, a dayOfWeek of 7
        // against 0..6 gives "Value should be in range 0..6, was 7".
        fun XdSimpleCalendarDay.beforeFlushCheckField(
                field: KMutableProperty1<XdSimpleCalendarDay, Int>,
                min: Int,
                max: Int
        ) {
            field.get(this).let {
                if (min > it || it > max) {
                    val message = "Value should be in range ${min}..${max}, was $it"
                    violations.add(SimplePropertyValidationException(message, message, entity as TransientEntity, field.getDBName<XdSimpleCalendarDay>()))
                }
            }
        }
        beforeFlushCheckField(XdSimpleCalendarDay::dayOfWeek, 0, 6)
        beforeFlushCheckField(XdSimpleCalendarDay::workStarts, 0, 24 * 60 - 1)
        // workEnds may be 1440 while workStarts stops at 1439, so a working day can end exactly at
        // midnight.
        beforeFlushCheckField(XdSimpleCalendarDay::workEnds, 0, 24 * 60)

        // Equal values pass, so a zero-length working window is accepted.
        if (workEnds < workStarts) {
            val message = "Work can't end ($workEnds) earlier than it starts ($workStarts)"
            violations.add(SimplePropertyValidationException(message, message, entity as TransientEntity, XdSimpleCalendarDay::workEnds.getDBName<XdSimpleCalendarDay>()))
        }
        if (!isNew && hasChanges(XdSimpleCalendarDay::dayOfWeek)) {
            violations.add(object : DataIntegrityViolationException("Modification of dayOfWeek property is forbidden", entity = entity as TransientEntity) {})
        }
        // Calendar-level checks run only for existing days.
        if (!isNew) {
            violations.addAll(calendar.checkConstraints())
        }
        // Throws all collected violations at once, so the caller sees every problem.
        if (violations.isNotEmpty()) {
            throw ConstraintsValidationException(violations)
        }
    }
}
