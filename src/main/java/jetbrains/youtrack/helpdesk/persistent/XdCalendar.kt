/*
 * An abstract persistent calendar of business hours, kept in the transient store. Subclasses
 * implement it to resolve the work day for a moment and the time zone used for a given project.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import org.joda.time.DateTimeZone

@ApiClass
@ApiDoc("Represents a group of business hours settings in a helpdesk project. In the Workflow API, such a group is called a Calendar.")
abstract class XdCalendar(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCalendar>("Calendar", TransientStoreContainer)

    /**
     * initialTime is read together with timezone to pick which WorkDay is returned.
     */
    abstract fun getWorkDay(initialTime: Long, timezone: DateTimeZone): WorkDay
    abstract fun getTimeZone(project: XdProject): DateTimeZone
}
