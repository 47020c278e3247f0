/*
 * Exposes a project custom field to the feedback-form REST layer as a read-only entity, pairing
 * the wrapped ProjectCustomField with a field wrapper supplied by the caller. Id, type id and
 * persistent entity come straight from the wrapped field; the other properties pass its values
 * through or derive them from it. Updates are always refused, and access is always granted.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.customfields.complex.common.BaseBundle
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.rest.CustomFieldCondition
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.getTypeId
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity

@SecondarySerializer
open class FeedbackFormProjectCustomWrapper(
        private val wrapped: ProjectCustomField? = null,
        private var wrappedCustomField: FeedbackFormCustomFieldWrapper? = null) : DatabaseEntity() {

    /**
     * Needs a wrapped field: with none, this getter and the `$type` and xdEntity getters throw a
     * NullPointerException, unlike the null-tolerant properties below.
     */
    override fun getId(): String {
        return wrapped!!.id
    }

    val `$type`: String
        get() = getTypeId(wrapped!!.javaClass)

    override val xdEntity: XdProjectCustomField
        get() = wrapped!!.xdEntity

    val field: FeedbackFormCustomFieldWrapper?
        get() = wrappedCustomField

    val emptyFieldText: String?
        get() = wrapped?.emptyFieldText

    /**
     * With no wrapped field this reports false, not null.
     */
    val canBeEmpty: Boolean
        get() = wrapped?.canBeEmpty ?: false

    /**
     * Only bundle-based fields have a bundle; any other kind, or no wrapped field, gives null.
     */
    val bundle: BaseBundle<*>? by readOnlyDelegate {
        (wrapped as? BundleProjectCustomField)?.bundle
    }.resource(SingleValueResourceFactory())

    /**
     * A missing condition stays null instead of becoming an empty wrapper.
     */
    val condition: FeedbackFormCustomFieldConditionWrapper? by readOnlyDelegate {
        val conditionValue: CustomFieldCondition? = wrapped?.condition
        return@readOnlyDelegate if (conditionValue != null) {
            FeedbackFormCustomFieldConditionWrapper(conditionValue)
        } else null
    }

    /**
     * Like bundle, non-bundle fields give null, not an empty collection.
     */
    val defaultValues: Collection<DatabaseEntity>?
        get() = (wrapped as? BundleProjectCustomField)?.defaultValues

    override fun isAccessible() = true
    override fun canUpdate() = false
}
