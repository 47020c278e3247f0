/*
 * Declares a summary block for feedback forms that carries no data of its own and is always
 * required.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType

class XdSummaryFeedbackFormBlock(entity: Entity) : XdFeedbackFormBlock(entity) {

    /**
     * Cloning only creates a fresh summary block, because there are no fields to copy.
     */
    override fun cloneBlock(): XdFeedbackFormBlock =
        XdSummaryFeedbackFormBlock.new()

    override val required: Boolean
        get() = true

    companion object : XdNaturalEntityType<XdSummaryFeedbackFormBlock>("SummaryFeedbackFormBlock", TransientStoreContainer) {
    }
}
