// Stand-in of the host's REST custom fields: prototypes, their types, project fields with conditions and plug-in parts.
package jetbrains.charisma.customfields.rest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.FieldBasedCondition
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.workflow.plugin.WorkflowProjectCustomFieldPlugin
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.workflow.model.Rule
import kotlinx.dnq.toXd

open class CustomField : DatabaseEntity() {
    override val xdEntity: XdCustomFieldPrototype by entityDelegate()

    var name: String? by string()
    var localizedName: String? by string()
    val fieldType: FieldType by readOnlyDelegate { FieldType(xdEntity.type) }
}

/** The kind of a custom field, named by its type id. */
class FieldType(private val type: CustomFieldType? = null) : jetbrains.gap.resource.Entity() {
    override fun getId(): String = type?.typeName ?: super.getId()
    val valueType: String? get() = type?.valueType ?: sentValue("valueType") as String?
    override fun isAccessible() = true
}

open class ProjectCustomField : DatabaseEntity() {
    override val xdEntity: XdProjectCustomField by entityDelegate()

    val field: CustomField? by readOnlyDelegate { XodusDatabase.wrap(CustomField::class.java, xdEntity.prototype.entity) }
    var canBeEmpty: Boolean by boolean()
    var emptyFieldText: String? by string()
    val condition: CustomFieldCondition? by readOnlyDelegate {
        xdEntity.condition?.let { XodusDatabase.wrap(FieldBasedCondition::class.java, it.entity) }
    }
    @get:JsonIgnore
    val plugins: ProjectCustomFieldPlugins get() = ProjectCustomFieldPlugins(xdEntity)
}

/** What other parts of the tracker keep on a project field, by name. */
class ProjectCustomFieldPlugins(private val projectField: XdProjectCustomField) {
    /** "workflow": whether an active state-machine rule of the project requires the field. */
    val all: Map<String, Any?>
        get() = mapOf("workflow" to WorkflowProjectCustomFieldPlugin(
            loadedPluggableObjectsLocal.objectIsApplicable[projectField.project].orEmpty().values.any { usage ->
                val rule = usage.scriptingObject as? Rule
                usage.isActivated && rule != null && rule.shortTypeName.equals("stateMachine", ignoreCase = true) &&
                    rule.requirements.any { r -> r.fields.any { it.name == projectField.prototype.name } }
            }
        ))
}

/** The REST wrapper of a stored project field: bundle fields get the bundle class. */
fun Entity.wrapProjectField(): ProjectCustomField = when (toXd<XdProjectCustomField>()) {
    is XdBundleProjectCustomField -> XodusDatabase.wrap(BundleProjectCustomField::class.java, this)
    else -> XodusDatabase.wrap(ProjectCustomField::class.java, this)
}

/** A condition on when a project field is shown. */
abstract class CustomFieldCondition : DatabaseEntity() {
    abstract val conditionApplied: Boolean
}

/** Lets plug-ins replace or drop the issue fields the REST API gives out. */
interface IssueCustomFieldPostProcessor {
    fun isAcceptable(issueCustomField: IssueCustomField): Boolean
    fun postProcess(issueCustomField: IssueCustomField): IssueCustomField?
}
