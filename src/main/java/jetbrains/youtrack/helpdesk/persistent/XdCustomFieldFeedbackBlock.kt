/*
 * A feedback form block bound to one project custom field; deleting that field also deletes the
 * block.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.xdLink1
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy

open class XdCustomFieldFeedbackBlock(entity: Entity) : XdFeedbackFormBlock(entity) {
  var projectField: XdProjectCustomField by xdLink1(XdProjectCustomField, onTargetDelete = OnDeletePolicy.CASCADE)

  /**
   * Only the field link is set here; doClone then copies ordinal and description onto the new
   * block.
   */
  override fun cloneBlock(): XdFeedbackFormBlock = new {
    projectField = this@XdCustomFieldFeedbackBlock.projectField
  }

  companion object : XdNaturalEntityType<XdCustomFieldFeedbackBlock>(storeContainer = TransientStoreContainer)
}
