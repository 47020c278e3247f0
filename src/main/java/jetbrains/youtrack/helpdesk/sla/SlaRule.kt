/*
 * Defines an SLA rule with optional scripted guard, onEnter, action and onBreach hooks. Before
 * flush, a passing guard either enters the issue into this SLA (reset fields, run onEnter) or runs
 * action when it is already current. Afterwards it schedules or clears one timed event per SLA
 * field. A fired SlaTimeEvent runs onBreach. The context stays in scriptingContextHolder only
 * while doHandle runs.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.persistent.currentSla
import jetbrains.youtrack.helpdesk.persistent.slaFields
import jetbrains.youtrack.helpdesk.persistent.resetSlaFields
import jetbrains.youtrack.scripts.model.Action
import jetbrains.youtrack.scripts.model.scriptingObjectRefresher
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Guard
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.scheduled.scheduledEventsQueue

class SlaRule(name: String) : Rule(name) {

    override val shortTypeName: String get() = "sla"
    override val relatedAppTag: XdAppTag get() = XdAppTag.SLA

    /**
     * A null guard counts as passing, through the ?: true check in doHandle.
     */
    var guard: Guard? = null
    var onEnter: Action? = null
    var action: Action? = null
    var onBreach: Action? = null

    override fun doHandle(event: Event, context: EventContext): Boolean {
        return withLogging {
            try {
                // Set before any hook runs so scripts can reach the context; the finally block
                // removes it on every exit path.
                scriptingContextHolder.set(context)
                // todo: is refresh needed here and where it belongs to? Do we need scriptingObjectRefresher at all?
                val refreshedRule = scriptingObjectRefresher.refresh(this) as SlaRule
                if (!canHandleEvent(event, context)) return@withLogging false
                logger.trace { "[$fqName] handle [$event] in context [$context]" }

                val issue = context.target as XdIssue

                val project = issue.project
                when (event) {
                    Event.BEFORE_FLUSH -> {
                        if (refreshedRule.guard?.guard(context) ?: true) {
                            logger.trace { "[$fqName] guard is true" }
                            // Compares full names, so a null currentSla or a different SLA means
                            // entering this one; staying in the same SLA only runs action.
                            if (this.fullName != issue.currentSla?.fullName) {
                                logger.trace { "[$fqName] reset SLA fields and execute consequence action" }
                                issue.resetSlaFields(XdPluginEntry.findByFullName(this.fullName))
                                refreshedRule.onEnter?.action(context)
                            } else {
                                refreshedRule.action?.action(context)
                            }
                            // Reads every SLA field of the project after the hooks ran, so values
                            // they set are picked up.
                            val result = project.slaFields.associate { it to it.prototype.getValue(issue) }
                            result.forEach { (field, value) ->
                                if (value != null) {
                                    // One event is keyed by rule name and field name: a non-null
                                    // value is passed to the queue as a Long, and a null value
                                    // removes any pending event.
                                    scheduledEventsQueue.add(issue, "sla", value as Long, SlaTimeEvent(this.fullName.toString(), field.prototype.name))
                                } else {
                                    scheduledEventsQueue.clearEvent(issue, SlaTimeEvent(this.fullName.toString(), field.prototype.name))
                                }
                            }
                            // True only when the guard passed; a failing guard falls through to
                            // return false.
                            return@withLogging true
                        }
                    }
                    is SlaTimeEvent -> {
                        // Breach handling does not count as executed, so it ends in the false
                        // return below.
                        refreshedRule.onBreach?.action(context)
                    }
                    else -> throw IllegalArgumentException("$event is an unknown event type")
                }
            } catch (e: Throwable) {
                // The exception is only rethrown when wrapping produces one; otherwise handling
                // ends by returning false.
                wrapRuntimeException(Rule.handleException(e), context)?.let { throw it }
            } finally {
                scriptingContextHolder.remove()
            }
            return@withLogging false
        }
    }

    /**
     * Accepts only before-flush and SLA timer events, and only on issues that are neither deleted
     * nor drafts.
     */
    override fun canReallyHandleEvent(event: Event, context: EventContext): Boolean {
        val issue = context.target as? XdIssue

        return (event == Event.BEFORE_FLUSH || event is SlaTimeEvent)
                && issue != null && !issue.deleted && !issue.isDraft
    }
}
