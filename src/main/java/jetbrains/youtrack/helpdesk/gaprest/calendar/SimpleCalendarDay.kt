/*
 * Exposes a stored simple calendar day as a gap resource entity, backed by XdSimpleCalendarDay.
 * Each property reads and writes through its own delegate, and updateFrom passes the four schedule
 * properties from another entity to apply.
 */
package jetbrains.youtrack.helpdesk.gaprest.calendar

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.helpdesk.persistent.XdSimpleCalendarDay

/**
 * The simple calendar days
 */
open class SimpleCalendarDay : DatabaseEntity() {

    private val xdEntityDelegate = entityDelegate(this)
    
    override val xdEntity : XdSimpleCalendarDay by xdEntityDelegate

    /**
     * The parent is found through parent_many_wrapper over SimpleCalendar::days, the owning
     * calendar's days collection, and may be null.
     */
    private val parentDelegate = nullableDelegate(this) { parent_many_wrapper(SimpleCalendar::class.java, SimpleCalendar::days) }  
    
    var parent by parentDelegate

    private val activeDelegate = boolean(this)
    
    var active by activeDelegate

    private val dayOfWeekDelegate = integer(this)
    
    var dayOfWeek by dayOfWeekDelegate

    private val workStartsDelegate = integer(this)
    
    var workStarts by workStartsDelegate

    private val workEndsDelegate = integer(this)
    
    var workEnds by workEndsDelegate

    /**
     * Only active, dayOfWeek, workStarts and workEnds are passed to apply; parent is not.
     */
    override fun updateFrom(that: Entity) {
        apply(this, that, SimpleCalendarDay::active)
        apply(this, that, SimpleCalendarDay::dayOfWeek)
        apply(this, that, SimpleCalendarDay::workStarts)
        apply(this, that, SimpleCalendarDay::workEnds)
    }

    /**
     * Returns true unconditionally, so this check never restricts access to a day.
     */
    override fun isAccessible() = true
}
