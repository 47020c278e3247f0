/*
 * REST view of a text form block that adds an editable text property on top of the common block
 * fields.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.helpdesk.persistent.XdTextFeedbackBlock

class TextFeedbackBlock : FeedbackFormBlock() {
    override val xdEntity: XdTextFeedbackBlock by entityDelegate()
    var text: String? by text()

    /**
     * Copies the shared block fields first, then the text from the incoming entity.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, TextFeedbackBlock::text)
    }
}
