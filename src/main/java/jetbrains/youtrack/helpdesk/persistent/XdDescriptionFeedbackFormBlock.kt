/*
 * A feedback form block with no data of its own beyond the inherited ordinal and description.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdNaturalEntityType

class XdDescriptionFeedbackFormBlock(entity: Entity) : XdFeedbackFormBlock(entity) {
  /**
   * A bare new block; doClone fills in ordinal and description.
   */
  override fun cloneBlock(): XdFeedbackFormBlock = new()

  companion object : XdNaturalEntityType<XdDescriptionFeedbackFormBlock>(storeContainer = TransientStoreContainer)
}
