/*
 * Feedback form block for file attachments that adds a settable maxSize to the inherited fields
 * and exposes the application's upload limit as maxFileSize.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.helpdesk.persistent.XdAttachmentsFeedbackBlock

open class AttachmentsFeedbackBlock : FeedbackFormBlock() {
    override val xdEntity: XdAttachmentsFeedbackBlock by entityDelegate()

    var maxSize: Long by long()

    /**
     * Has no setter and is read from application metadata on each access.
     */
    open val maxFileSize: Long
        get() = xdApplicationMetaData.maxUploadFileSize

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Runs after the superclass copy and copies only maxSize, so maxFileSize is never taken
        // from the incoming entity.
        apply(that, AttachmentsFeedbackBlock::maxSize)
    }
}
