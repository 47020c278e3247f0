/*
 * A feedback form block that is always required, unlike the base class default of false.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdNaturalEntityType

class XdEmailFeedbackFormBlock(entity: Entity) : XdFeedbackFormBlock(entity) {

    /**
     * The getter always returns true, so this block cannot be optional.
     */
    override val required: Boolean get() = true

    override fun cloneBlock(): XdFeedbackFormBlock = new()

    companion object : XdNaturalEntityType<XdEmailFeedbackFormBlock>(storeContainer = TransientStoreContainer)
}
