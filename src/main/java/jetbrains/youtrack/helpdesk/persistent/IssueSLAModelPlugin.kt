/*
 * Spring component that declares slaPausedIntervals as the only XdIssue type extension this model
 * plugin contributes to the entity model.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssue

import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin

import org.springframework.stereotype.Component

@Component
class IssueSLAModelPlugin : XdModelPlugin {
  override fun getTypeExtensions(): List<KProperty1<out XdEntity, *>> {
    return listOf(XdIssue::slaPausedIntervals)
  }

}
