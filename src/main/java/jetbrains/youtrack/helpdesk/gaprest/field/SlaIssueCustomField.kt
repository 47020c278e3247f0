/*
 * Wraps an existing simple issue field as a read-only date field for SLA values. Reads of the
 * value, the raw value and access rights go to the wrapped source. Every write path either refuses
 * the change or ignores it.
 */
package jetbrains.youtrack.helpdesk.gaprest.field

import com.fasterxml.jackson.annotation.JsonIgnore

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.simple.common.SimpleIssueCustomField
import jetbrains.charisma.customfields.simple.integer.DateIssueCustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.helpdesk.persistent.slaPausedTime

import kotlin.reflect.KProperty

class SlaIssueCustomField(
  @get:JsonIgnore val source: SimpleIssueCustomField? = null) : DateIssueCustomField(source?.issue, source?.projectCustomField) {

  /**
   * Reads go straight to the wrapped source, so source must be set before value is read; the
   * default null source makes the !! throw a NullPointerException.
   */
  override var value: Any? by nullableDelegate {
    object : PropertyDelegate<SlaIssueCustomField, Any?>() {
      override fun getValue(thisRef: SlaIssueCustomField, property: KProperty<*>): Any? {
        return thisRef.source!!.value
      }

      override fun setValue(thisRef: SlaIssueCustomField, property: KProperty<*>, value: Any?) {
        // SLA values are read-only, writes are ignored
      }
    }
  }


  override fun updateFrom(that: Entity) {
    // Any update is refused with a bad-request error. The cast assumes the incoming entity is also
    // an SLA field; any other type throws ClassCastException before the message is built.
    throw BadRequestException("Updating SLA field ${(that as SlaIssueCustomField).name} is not allowed")
  }

  override fun isUpdatable() = false;

  override fun isAccessible() = source!!.canAccess()

  override fun canUpdate() = false

  override fun getRawValue() = source!!.rawValue


  /**
   * Yields null when the issue or its persistent entity is missing.
   */
  fun getPausedTime() = issue?.xdEntity?.slaPausedTime
}
