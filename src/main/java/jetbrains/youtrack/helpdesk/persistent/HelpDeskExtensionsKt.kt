/*
 * Extends issues and projects with help desk SLA state: a link to the current SLA plugin entry and
 * the time it was applied. resetSlaFields clears every SLA field of the issue's project on the
 * issue, then records the new SLA. It either stamps the enter time or wipes the enter time and
 * pause state, and calls resumeSLA in both cases. The remaining members expose the enter time, the
 * project calendar and agent membership to workflow scripts.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.link.OnDeletePolicy

/**
 * Deleting either the issue or the plugin entry clears this link instead of cascading.
 */
var XdIssue.currentSla: XdPluginEntry? by xdLink0_1(XdPluginEntry, "currentSla", OnDeletePolicy.CLEAR, OnDeletePolicy.CLEAR)
var XdIssue.slaEnterTime: Long? by xdNullableLongProp()

fun XdIssue.resetSlaFields(newSla: XdPluginEntry?) {
    this.project.slaFields.forEach {
        it.prototype.setValue(this, null)
    }
    currentSla = newSla
    if (newSla != null) slaEnterTime = systemTimeService.getNow() else {
        slaEnterTime = null
        slaPausedTime = null
        slaPausedIntervals.clear()
    }
    resumeSLA()
}

@ApiJsDocIgnore
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("A time stamp when the current SLA was applied to the issue. Only relevant for issues in a help desk project.")
@ApiSince("2023.1")
fun XdIssue.getCurrentSlaEnterTime(): Long? {
    return this.slaEnterTime
}

@get:ApiJsDocIgnore
@get:ApiMethod(scopes = [])
@get:ApiDoc("Sla calendar of the project. Null for non-help desk projects")
@get:ApiSince("2023.1")
val XdProject.slaCalendar: XdSimpleCalendar?
    get() {
        // Yields null whenever help desk is disabled, even if a calendar is stored in the
        // settings.
        return if (this.helpDeskSettings.enabled) this.helpDeskSettings.calendar else null
    }

@ApiMethod(scopes = [])
@ApiDoc("Checks if the specified user is an agent in the project.")
@ApiDocReturns("If the specified user is added to agents in the project, returns 'true'.")
@ApiSince("2023.1")
fun XdProject.isAgent(@ApiDoc("The user to check.") user: XdUser): Boolean =
    this.helpDeskSettings.isAgent(user)
