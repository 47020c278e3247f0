// Stand-in of the host's change events: an event is one change of an entity, filed under an event category.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.ThreadFlag
import jetbrains.youtrack.api.parser.IField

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
