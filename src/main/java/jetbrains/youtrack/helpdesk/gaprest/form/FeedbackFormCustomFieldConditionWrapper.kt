/*
 * Presents a custom-field condition as a read-only REST entity for feedback forms. Every value is
 * read from the wrapped CustomFieldCondition. The field-based details, showForNullValue and
 * values, are filled only when the wrapped condition is a FieldBasedCondition and are otherwise
 * null. The condition's field is rewrapped as FeedbackFormCustomFieldWrapper.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.complex.common.FieldBasedCondition
import jetbrains.charisma.customfields.complex.common.XdFieldBasedCondition
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.CustomFieldCondition
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.getTypeId
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class FeedbackFormCustomFieldConditionWrapper(private val wrapped: CustomFieldCondition?) : Entity() {

    /**
     * Cast once when the object is built. It is null when wrapped is null or its persistent entity
     * is not an XdFieldBasedCondition.
     */
    private val xdFieldBasedCondition = wrapped?.xdEntity as? XdFieldBasedCondition

    /**
     * Updates are refused, so the wrapper only serves reads.
     */
    override fun canUpdate(): Boolean = false
    override fun isAccessible(): Boolean = true
    override fun getId(): String = wrapped!!.id
    open val `$type`: String
        get() = getTypeId(wrapped!!.javaClass)

    open val conditionApplied: Boolean?
        get() = wrapped?.conditionApplied

    open val showForNullValue: Boolean?
        get() = (wrapped as? FieldBasedCondition)?.showForNullValue

    open val field: FeedbackFormCustomFieldWrapper?
        get() {
            // The field is reached through its prototype and rewrapped as a REST CustomField. A
            // wrapper is still returned when no prototype exists, and it then holds null.
            val prototype = xdFieldBasedCondition?.field?.prototype
            val customField = if (prototype != null) XodusDatabase.wrap(CustomField::class.java, prototype.entity) else null

            return FeedbackFormCustomFieldWrapper(customField)
        }

    open val values: Collection<BundleElement>?
        get() = (wrapped as? FieldBasedCondition)?.values

}
