/*
 * Exposes one block of a feedback form as a REST entity backed by the persistent
 * XdFeedbackFormBlock. Its parent form, position and description are delegated properties.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackFormBlock

open class FeedbackFormBlock : DatabaseEntity() {
    override val xdEntity: XdFeedbackFormBlock by entityDelegate()

    var parent: FeedbackForm? by parent_many(FeedbackForm::blocks)
    var ordinal: Int by integer()
    var description: String? by string()
    /**
     * Read-only. It is read straight from the persistent entity and is left out of updateFrom.
     */
    open val required: Boolean
        get() = xdEntity.required

    override fun isAccessible(): Boolean = true

    /**
     * Copies only ordinal and description from the incoming entity. The parent link and required
     * are not touched by this method.
     */
    override fun updateFrom(that: Entity) {
        apply(that, FeedbackFormBlock::ordinal)
        apply(that, FeedbackFormBlock::description)
    }
}
