// Stand-in of the host's change events: an event is one change of an entity, filed under an event category; changed issue links make events.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.ThreadFlag
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.category.EntityMemberEventCategoryMixin
import jetbrains.youtrack.event.category.issue.IssueCategoryMixin
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.store.StoreEntity
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import java.util.Collections

/** A change of `target`: the member changed and the values added to and removed from it. */
class Event(
    val category: AbstractEventCategory,
    val target: Entity,
    val memberName: String? = null,
    val added: List<Any?> = emptyList(),
    val removed: List<Any?> = emptyList()
)

abstract class AbstractEventCategory {
    /** The activity item the event is shown as. */
    open fun createActivity(e: Event): Any = e

    /** The issue field the event changes, if any. */
    open fun getField(e: Event): IField? = null
}

/** While on, issue changes make no events. */
val eventIssueListenerDisabled = ThreadFlag()

/** Files each committed change of an issue's link under the issue categories that take that member. */
@Component("issueEventListener")
class IssueEventListener : SelfRegisteredXdListener<XdIssue>() {
    /** The events made so far, oldest first. */
    val events: MutableList<Event> = Collections.synchronizedList(ArrayList())

    override fun updatedSync(old: XdIssue, current: XdIssue) {
        if (eventIssueListenerDisabled.isOn) return
        ServiceLocator.context.getBeansOfType(AbstractEventCategory::class.java).values
            .filter { it is IssueCategoryMixin && it is EntityMemberEventCategoryMixin }
            .forEach { category ->
                val name = (category as EntityMemberEventCategoryMixin).acceptedMemberName
                val before = (old.entity as StoreEntity).readLinks(name)
                val now = (current.entity as StoreEntity).readLinks(name)
                if (before != now) {
                    events += Event(category, current.entity, name, (now - before).map { it.toXd<XdEntity>() }, (before - now).map { it.toXd<XdEntity>() })
                }
            }
    }
}
