package jetbrains.youtrack.helpdesk.persistent

import java.util.concurrent.TimeUnit

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.persistent.issue.XdProject

import kotlinx.dnq.singleton.XdSingletonEntityType

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

@ApiClass
@ApiDoc("Represents a group of 24x7 business hours settings in a helpdesk project. In the Workflow API, such a group is called a Calendar24x7.")
open class XdCalendar24x7(entity: Entity) : XdCalendar(entity) {
  /**
   * The zone comes from the project's helpdesk calendar settings rather than from this entity.
   */
  override fun getTimeZone(project: XdProject): DateTimeZone {
    return project.helpDeskSettings.calendar.timezone
  }

  /**
   * Every day counts as one 24-hour work day starting at local midnight; 10:30 local gives second
   * of day 37800 (cut to the minute, as the calculator adds the start's seconds back).
   */
  override fun getWorkDay(initialTime: Long, timezone: DateTimeZone): WorkDay {
    val startTime = DateTime(initialTime).toDateTime(timezone).let {
      it.dayOfWeek to it.withTimeAtStartOfDay().let { day ->
        day to it.minuteOfDay * 60
      }
    }
    // The last argument is the length of a full day, 86400 seconds.
    return SimpleWorkDay(startTime.first, startTime.second.first, startTime.second.second,
        TimeUnit.DAYS.toSeconds(1).toInt())
  }

  companion object : XdSingletonEntityType<XdCalendar24x7>(storeContainer = TransientStoreContainer) {
    // The singleton needs no initial state
    override fun XdCalendar24x7.initSingleton() {
    }
  }
}
