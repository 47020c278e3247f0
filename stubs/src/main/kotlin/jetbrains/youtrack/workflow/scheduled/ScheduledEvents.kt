// Stand-in of the host's scheduled events: time events queued per issue and delivered, when due, to their receivers.
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.workflow.model.TimeEvent
import mu.KLogging
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface ScheduledEventReceiver {
    val receiverType: String
    fun receive(issue: XdIssue, event: String)
}

@Component("scheduledEventsQueue")
class ScheduledEventsQueue {
    private class Scheduled(val issueId: String, val receiverType: String, val time: Long, val event: String)

    private val queue = CopyOnWriteArrayList<Scheduled>()
    /** The (issue, event, time) already delivered: each is delivered once. */
    private val delivered: MutableSet<Triple<String, String, Long>> = ConcurrentHashMap.newKeySet()

    /** Schedules the event for the issue at `time` (ms), replacing the same event scheduled before; a time already delivered is not queued again. */
    fun add(issue: XdIssue, receiverType: String, time: Long, event: TimeEvent) {
        clearEvent(issue, event)
        if (Triple(issue.xdId, event.name, time) !in delivered) queue += Scheduled(issue.xdId, receiverType, time, event.name)
    }

    fun clearEvent(issue: XdIssue, event: TimeEvent) {
        queue.removeIf { it.issueId == issue.xdId && it.event == event.name }
    }

    /** Delivers the events due at `now`, each in its own transaction, to the receivers of its type. */
    @Synchronized
    fun deliverDue(now: Long = System.currentTimeMillis()) {
        val due = queue.filter { it.time <= now }.sortedBy { it.time }
        queue.removeAll(due.toSet())
        due.forEach { delivered += Triple(it.issueId, it.event, it.time) }
        val receivers = ServiceLocator.context.getBeansOfType(ScheduledEventReceiver::class.java).values
        for (scheduled in due) transactional {
            val issue = XdIssue.tryFindById(scheduled.issueId) ?: return@transactional logger.warn { "Issue ${scheduled.issueId} is gone" }
            receivers.filter { it.receiverType == scheduled.receiverType }.forEach { it.receive(issue, scheduled.event) }
        }
    }

    companion object : KLogging()
}

val scheduledEventsQueue: ScheduledEventsQueue
    get() = ServiceLocator.getBean("scheduledEventsQueue") as ScheduledEventsQueue
