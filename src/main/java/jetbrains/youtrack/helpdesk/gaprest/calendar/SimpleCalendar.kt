/*
 * Exposes a stored simple calendar as a REST entity backed by an XdSimpleCalendar record. A custom
 * delegate reads and writes the timezone, converting between the stored time zone and a
 * TimeZoneDescriptor by its id. The days are child entities linked through their parent property.
 * updateFrom copies the timezone from another SimpleCalendar, then reconciles the child days
 * against it.
 */
package jetbrains.youtrack.helpdesk.gaprest.calendar

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.globalSettings.TimeZoneDescriptor
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.util.applyChildren
import jetbrains.youtrack.helpdesk.persistent.XdSimpleCalendar

import kotlin.reflect.KProperty

open class SimpleCalendar : DatabaseEntity() {

    override val xdEntity: XdSimpleCalendar by entityDelegate<XdSimpleCalendar>()

    override fun isAccessible(): Boolean =
        true

    var timezone: TimeZoneDescriptor by delegate {
        object : PropertyDelegate<SimpleCalendar, TimeZoneDescriptor>(PropertyMetaData("timezoneId", null)) {
            override fun getValue(thisRef: SimpleCalendar, property: KProperty<*>): TimeZoneDescriptor =
                    TimeZoneDescriptor(thisRef.xdEntity.timezone.id)

            override fun setValue(thisRef: SimpleCalendar, property: KProperty<*>, value: TimeZoneDescriptor) {
                // If toTimeZone returns null, the non-null assertion throws here, so the stored
                // timezone is never set to null.
                thisRef.xdEntity.timezone = value.toTimeZone()!!
            }
        }
    }

    var days: Collection<SimpleCalendarDay> by child_many(SimpleCalendarDay::parent)

    open override fun updateFrom(that: Entity) {
        // The cast throws ClassCastException if the entity passed in is not a SimpleCalendar.
        that as SimpleCalendar
        apply(that, SimpleCalendar::timezone)
        applyChildren(that, SimpleCalendar::days, SimpleCalendarDay::parent)
    }
}
