/*
 * Copies helpdesk settings from a source project to a target project during project cloning: the
 * enabled flag, agents, reporters, the project's restricted flag and the working-hours calendar.
 * Agents and reporters are added to whatever the target already holds rather than replacing it.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.XdSimpleCalendar
import jetbrains.youtrack.helpdesk.persistent.XdSimpleCalendarDay
import jetbrains.youtrack.project.ProjectCloneHandler
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.first
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class HelpdeskProjectCloneHandler : ProjectCloneHandler {
  override val prerequisites: ProjectCloneHandler.Prerequisites = ProjectCloneHandler.Prerequisites.FLUSH

  override fun clone(source: XdProject, target: XdProject) {
    target.helpDeskSettings.enabled = source.helpDeskSettings.enabled
    target.helpDeskSettings.agents.addAll(source.helpDeskSettings.agents)
    cloneCalendar(source.helpDeskSettings.calendar, target.helpDeskSettings.calendar)
    target.restricted = source.restricted
    target.helpDeskSettings.reporters.addAll(source.helpDeskSettings.reporters)
  }


  private fun cloneCalendar(source: XdSimpleCalendar, target: XdSimpleCalendar) {
    target.timezone = source.timezone
    target.timezoneId = source.timezoneId
    // Loops over the target's existing days and copies from the source day with the same
    // dayOfWeek. first() expects a source match for every target weekday, and source days with no
    // target counterpart are not copied.
    target.days.toList().forEach { targetDay: XdSimpleCalendarDay ->
      val sourceDay = (source.days.filter { it.dayOfWeek eq targetDay.dayOfWeek }).first()
      targetDay.active = (sourceDay.active)
      targetDay.workStarts = sourceDay.workStarts
      targetDay.workEnds = (sourceDay.workEnds)
    }
  }
}
