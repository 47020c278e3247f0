/*
 * Presents a feedback block tied to a project custom field as an editable REST entity. Reading
 * projectField gives a direct wrapper when access allows, otherwise a fallback pair of wrappers.
 * updateFrom binds a submitted field only on a new block, after rejecting group, user and
 * state-machine fields with 400.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.complex.group.singleGroupFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.customfields.rest.wrapProjectField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.workflow.plugin.WorkflowProjectCustomFieldPlugin
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.helpdesk.persistent.XdCustomFieldFeedbackBlock
import jetbrains.youtrack.timetracking.getLocalizedPeriodFieldPattern

open class CustomFieldFeedbackBlock : FeedbackFormBlock() {

    override val xdEntity by entityDelegate<XdCustomFieldFeedbackBlock>()

    // A field that can't be read is exposed through wrappers built on its prototype
    open val projectField: DatabaseEntity by editableDelegate {

        // Both the project field and its prototype must be readable; any exception from these
        // checks counts as unreadable.
        val canReadPrototype = kotlin.runCatching {
            xdEntity.projectField.isAccessible(Operation.READ) && xdEntity.projectField.prototype.isAccessible(Operation.READ)
        }.getOrElse { false }

        if (canReadPrototype) {
            xdEntity.projectField.entity.wrapProjectField()
        } else {
            // The fallback pairs the project field wrapper with a CustomField wrapper over the
            // prototype entity.
            FeedbackFormProjectCustomWrapper(
                xdEntity.projectField.entity.wrapProjectField(),
                FeedbackFormCustomFieldWrapper(
                    XodusDatabase.wrap(CustomField::class.java, xdEntity.projectField.prototype.entity)
                )
            )
        }
    }

    /**
     * Returns the time-tracking helper's localized pattern unchanged.
     */
    open fun getPeriodFieldPattern(): String = getLocalizedPeriodFieldPattern()

    override fun updateFrom(that: Entity) {
        // Base block fields are handled before any check below.
        super.updateFrom(that)

        that as CustomFieldFeedbackBlock
        // The field is bound once, only on a new block and only when the request supplies it;
        // later updates leave it as is.
        if (xdEntity.isNew && that.provides(CustomFieldFeedbackBlock::projectField)) {
            // A value that isn't a ProjectCustomField, null included, is rejected with 400.
            val wrapper = that.projectField as? ProjectCustomField ?: throw BadRequestException()
            val projectField = wrapper.find()

            // A missing field or type gives null, which matches neither type, so it passes these
            // case-insensitive checks.
            if (projectField.field?.fieldType?.valueType.equals(singleGroupFieldType.valueType, ignoreCase = true))
                throw BadRequestException("Group fields are not allowed for feedback forms")
            if (projectField.field?.fieldType?.valueType.equals(singleUserFieldType.valueType, ignoreCase = true))
                throw BadRequestException("User fields are not allowed for feedback forms")

            // If the workflow plugin is absent or of another type, the cast gives null and the
            // state-machine check is skipped.
            val pluginOptional = projectField.plugins.all["workflow"] as? WorkflowProjectCustomFieldPlugin
            if (pluginOptional?.hasStateMachine == true)
                throw BadRequestException("State Machine fields are not allowed for feedback forms")

            xdEntity.projectField = projectField.xdEntity
        }
    }
}
