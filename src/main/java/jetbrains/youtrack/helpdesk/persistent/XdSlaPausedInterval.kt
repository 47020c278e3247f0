/*
 * Defines a transient entity that holds one paused span of an SLA as two required long values,
 * start and stop. Workflow and plugin API scopes can read both values but cannot write them.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredLongProp

/**
 * Both fields are required, so start and stop must be set before the transaction saves. Nothing
 * here checks that stop comes after start.
 */
@ApiClass
@ApiDoc("Represents an SLA paused interval with start and stop times")
@ApiVisualIgnore
class XdSlaPausedInterval(entity: Entity) : XdEntity(entity) {
  /**
   * The beginning of SLA pause interval.
   */
  @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R), ApiPropertyAccess(scope = ApiScope.PLUGIN, access = Access.R)])
  @ApiDoc("The beginning of SLA pause interval.")
  var start by xdRequiredLongProp()
  /**
   * The end of SLA pause interval.
   */
  @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R), ApiPropertyAccess(scope = ApiScope.PLUGIN, access = Access.R)])
  @ApiDoc("The end of SLA pause interval.")
  var stop by xdRequiredLongProp()


  /**
   * Registers the type in the transient store container without an explicit entity type name.
   */
  companion object : XdNaturalEntityType<XdSlaPausedInterval>(storeContainer = TransientStoreContainer)
}
