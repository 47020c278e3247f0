/*
 * A feedback form block for attachments that stores a maximum size as a long property. Cloning
 * copies that limit into a fresh entity of the same type.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLongProp

class XdAttachmentsFeedbackBlock(entity: Entity) : XdFeedbackFormBlock(entity) {
    companion object : XdNaturalEntityType<XdAttachmentsFeedbackBlock>("AttachmentsFeedbackBlock", TransientStoreContainer)

    var maxSize : Long by xdLongProp()

    override fun cloneBlock(): XdFeedbackFormBlock = new {
        maxSize = this@XdAttachmentsFeedbackBlock.maxSize
    }
}
