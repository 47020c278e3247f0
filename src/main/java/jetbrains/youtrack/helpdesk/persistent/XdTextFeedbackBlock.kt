/*
 * Declares a feedback form block that holds text stored as a blob string, and copies that text
 * when cloned.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp

open class XdTextFeedbackBlock(entity: Entity) : XdFeedbackFormBlock(entity) {
  var text by xdBlobStringProp()


  override fun cloneBlock(): XdFeedbackFormBlock =
      XdTextFeedbackBlock.new {
        // The qualified this is needed because inside new the receiver is the copy, so a bare text
        // would read the copy's own field.
        text = this@XdTextFeedbackBlock.text
      }

  companion object : XdNaturalEntityType<XdTextFeedbackBlock>("TextFeedbackBlock", TransientStoreContainer) {
  }
}
