/*
 * Base entity for the ordered blocks of a feedback form, holding parent, ordinal and optional
 * description. On first flush, a block without an ordinal is placed last. doClone builds a
 * subclass copy, then copies the shared fields onto it.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdStringProp

abstract class XdFeedbackFormBlock(entity: Entity) : XdEntity(entity) {
  var parent: XdFeedbackForm by xdParent(XdFeedbackForm::blocks)

  var ordinal by xdRequiredIntProp()

  var description by xdStringProp()


  override fun beforeFlush() {
    if (isNew) {
      // New blocks without an explicit ordinal go after all sibling blocks
      if (getSafe(XdFeedbackFormBlock::ordinal) == null) {
        // This is one past the highest sibling ordinal, leaving this block out. With siblings at 0
        // and 2 it gets 3, and with no siblings it gets 0.
        ordinal = parent.blocks.asSequence().minus(this).maxOfOrNull { it.ordinal }?.plus(1) ?: 0
      }
    }
  }

  open val required: Boolean get() = false

  fun doClone(): XdFeedbackFormBlock = cloneBlock() applyBasicParams this

  protected abstract fun cloneBlock(): XdFeedbackFormBlock

  private infix fun applyBasicParams(source: XdFeedbackFormBlock): XdFeedbackFormBlock {
    return apply {
      ordinal = source.ordinal
      description = source.description
    }
  }

  companion object : XdNaturalEntityType<XdFeedbackFormBlock>(storeContainer = TransientStoreContainer)
}
