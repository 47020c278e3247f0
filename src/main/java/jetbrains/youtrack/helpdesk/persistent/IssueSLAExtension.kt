/*
 * Adds SLA pause tracking to issues through extension functions that workflows can call. pauseSLA
 * stores the start of a pause in slaPausedTime. resumeSLA clears that value and saves the closed
 * span as an XdSlaPausedInterval linked to the issue, so a pause only yields an interval once it
 * is followed by a resume. Both timestamps pass through adjustTime, which truncates them to whole
 * seconds. afterMinutes hands deadline arithmetic to afterMinutesCalculator, which may take the
 * recorded pauses into account, and like the state-changing calls it checks ensureSLAEnabled
 * first.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.service.afterMinutesCalculator

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp

import org.joda.time.DateTime

@PluginSandbox
@ApiSince("2023.1")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Pauses the timers for the current SLA applied to the issue.")
@ApiVisualIgnore
fun XdIssue.pauseSLA() {
  // A second pause changes nothing and keeps the earliest start; this check runs before
  // ensureSLAEnabled, so an already paused issue never throws here.
  if (slaPausedTime != null) return
  ensureSLAEnabled()
  // Converting the zone keeps the same instant, so the only change to the millis is truncation,
  // e.g. 12:00:05.734 becomes 12:00:05.000.
  val now = adjustTime(this, systemTimeService.now).millis
  this.slaPausedTime = now
}

@PluginSandbox
@ApiSince("2023.1")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Resumes the timers for the current SLA applied to the issue.")
@ApiVisualIgnore
fun XdIssue.resumeSLA() {
  val now = adjustTime(this, systemTimeService.now).millis
  val oldSlaPauseTime = this.slaPausedTime
  // Resuming an issue that is not paused does nothing, and SLA settings are not validated in that
  // case.
  if (oldSlaPauseTime != null) {
    ensureSLAEnabled()
    this.slaPausedTime = null
    // The interval runs from the stored pause start to now, and both ends are whole-second values.
    this.slaPausedIntervals.add(XdSlaPausedInterval.new {
      this.start = oldSlaPauseTime
      this.stop = now
    })
  }
}

@PluginSandbox
@ApiSince("2023.1")
@ApiDoc("Adds the specified number of minutes to a specified starting point in time.")
@ApiDocReturns("A timestamp after adding the specified number of minutes.")
@ApiVisualIgnore
@ApiMethod(scopes = [])
fun XdIssue.afterMinutes(@ApiDoc("A timestamp for the starting point in time. YouTrack adds the specified number of minutes to this point.")
                         initialTime: Long,
                         @ApiDoc("The number of minutes to add to the starting point.")
                         minutes: Int,
                         @ApiDoc("The SLA settings for the business hours that should be considered when adding minutes to the starting point. "
                                         + "If the result falls outside the business hours after adding specified minutes, the extra minutes get automatically transferred to the next business day.")
                         calendar: XdCalendar,
                         @ApiDoc("A switcher that determines whether to consider the effects of the 'pauseSLA' and 'resumeSLA' methods when adding specified minutes to the starting point.")
                         considerPauses: Boolean): Long {
  // Fails before any calculation when the project has help desk disabled or the issue has no
  // current SLA.
  ensureSLAEnabled()
  return afterMinutesCalculator.afterMinutes(calendar, initialTime, minutes, this, considerPauses)
}

private fun  adjustTime(issue: XdIssue, time: Long): DateTime {
  return DateTime(time)
      .toDateTime(issue.project.helpDeskSettings.calendar.timezone)
      .withMillisOfSecond(0)

}

/**
 * The help desk check runs before the SLA check, so an issue outside a help desk project always
 * reports that reason first.
 */
fun XdIssue.ensureSLAEnabled() {
  if (!this.project.helpDeskSettings.enabled) {
    throw java.lang.IllegalStateException("Issue ${this.idReadable} is not from helpdesk project")
  }
  this.currentSla ?: throw java.lang.IllegalStateException("There is no sla for issue ${this.idReadable}")
}

/**
 * Null means the SLA is not paused; otherwise the value holds the pause start in epoch millis.
 */
var XdIssue.slaPausedTime: Long? by xdNullableLongProp()

@get:ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@get:ApiDoc("A time stamp when current issue SLA was set on pause.")
@get:ApiSince("2023.1")
@get:ApiJsDocIgnore
val XdIssue.currentSlaPausedTime: Long?
  get() = this.slaPausedTime


/**
 * Deleting an issue deletes its intervals as well, while deleting an interval only removes it from
 * this link.
 */
@ApiVisualIgnore
val XdIssue.slaPausedIntervals: XdMutableQuery<XdSlaPausedInterval> by xdLink0_N(XdSlaPausedInterval, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
