/*
 * Gives a read-only REST view of a CustomField for feedback forms. It exposes only the id, type
 * id, names and field type.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.FieldType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.getTypeId

open class FeedbackFormCustomFieldWrapper(private val wrapped: CustomField?) : Entity() {
    /**
     * Refuses updates, so nothing can be changed through this view.
     */
    override fun canUpdate(): Boolean = false
    override fun isAccessible(): Boolean = true
    override fun getId(): String = wrapped!!.id
    open val `$type`: String
        get() = getTypeId(wrapped!!.javaClass)

    /**
     * Returns null when no field is wrapped. The same holds for localizedName.
     */
    open val name: String?
        get() = wrapped?.name

    open val localizedName: String?
        get() = wrapped?.localizedName

    open val fieldType: FieldType
        get() = wrapped!!.fieldType
}
