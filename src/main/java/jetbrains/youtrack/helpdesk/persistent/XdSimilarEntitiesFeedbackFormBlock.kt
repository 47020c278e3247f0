/*
 * A feedback form block subtype registered as SimilarEntitiesFeedbackFormBlock that declares no
 * properties of its own.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType

open class XdSimilarEntitiesFeedbackFormBlock(entity: Entity) :




    XdFeedbackFormBlock(entity) {

    companion object : XdNaturalEntityType<XdSimilarEntitiesFeedbackFormBlock>("SimilarEntitiesFeedbackFormBlock", TransientStoreContainer) {
    }

    /**
     * Cloning creates a new block of this same type and copies no state from this instance.
     */
    override fun cloneBlock(): XdFeedbackFormBlock =
        XdSimilarEntitiesFeedbackFormBlock.new()

}
