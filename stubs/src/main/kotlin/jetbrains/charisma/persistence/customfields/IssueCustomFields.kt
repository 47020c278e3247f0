// Stand-in of the host's REST issue fields: a project field's value on one issue, and setting sent values on an issue.
package jetbrains.charisma.persistence.customfields

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component
import javax.ws.rs.BadRequestException

/** The value of a project field on an issue; read from request JSON, it carries the sent name, id and value. */
open class IssueCustomField(issue: Issue? = null, projectCustomField: ProjectCustomField? = null) : DatabaseEntity() {
    private val boundIssue = issue
    private val boundField = projectCustomField

    @get:JsonIgnore
    open val issue: Issue? by readOnlyDelegate { boundIssue }
    open val projectCustomField: ProjectCustomField? by readOnlyDelegate { boundField }
    open val name: String? by readOnlyDelegate { boundField?.xdEntity?.prototype?.name }

    /** Stored entities come as their REST wrappers; a field of several values gives a list. */
    open val value: Any? by readOnlyDelegate {
        val field = boundField?.xdEntity
        val values = field?.prototype?.getValues(boundIssue?.xdEntity ?: return@readOnlyDelegate null).orEmpty().map { restValue(it) }
        if (field?.prototype?.typeName?.endsWith("[*]") == true) values else values.firstOrNull()
    }

    /** The stored value, as the issue keeps it. */
    protected val storedValue: Any?
        get() = boundIssue?.xdEntity?.let { boundField?.xdEntity?.prototype?.getValue(it) }

    override fun getId(): String = boundField?.id ?: super.getId()

    override fun isAccessible(): Boolean =
        boundField?.xdEntity?.isAccessible(Operation.READ) == true && boundIssue?.isAccessible() != false

    override fun canUpdate(): Boolean = boundField?.xdEntity?.isAccessible(Operation.UPDATE) == true

    open fun isUpdatable(): Boolean = canUpdate()
}

private fun restValue(value: Any): Any = when (value) {
    is XdField -> XodusDatabase.wrap(BundleElement::class.java, value.entity)
    is XdUser -> XodusDatabase.wrap(User::class.java, value.entity)
    else -> value
}

@Component("issueFieldsPlugin")
class IssueFieldsPlugin {
    /** Sets each sent field on the issue; with checkVisibility, fields the user can't read or that their condition hides are left out. */
    fun setIssueFields(issue: Issue, fields: List<IssueCustomField>, checkVisibility: Boolean) {
        val xdIssue = issue.xdEntity
        for (field in fields) {
            val projectField = projectField(xdIssue.project, field)
                ?: throw BadRequestException("Unknown field ${field.name ?: field.sentValue("id")}")
            if (checkVisibility && !(projectField.isAccessible(Operation.READ) && projectField.isVisibleInIssue(xdIssue))) continue
            projectField.prototype.setValue(xdIssue, storedValue(projectField, field.value))
        }
    }

    private fun projectField(project: XdProject, field: IssueCustomField): XdProjectCustomField? {
        val id = field.projectCustomField?.let { if (it.boundEntity() != null || it.provides(Entity::id)) it.id else null }
            ?: field.sentValue("id") as String?
        return project.fields.asSequence().firstOrNull { if (id != null) it.xdId == id else it.prototype.name == field.name }
    }

    /** Sent values name stored entities by id, or bundle elements and users by name or login; plain values stay. */
    private fun storedValue(field: XdProjectCustomField, value: Any?): Any? = when (value) {
        null -> null
        is Collection<*> -> value.mapNotNull { storedValue(field, it) }
        is DatabaseEntity -> if (value.boundEntity() != null || value.provides(Entity::id)) XodusDatabase.stored(value)
            else find(field, null, value.sentValue("name") as String? ?: value.sentValue("login") as String?)
        is Map<*, *> -> find(field, value["id"] as String?, value["name"] as String? ?: value["login"] as String?)
        else -> value
    }

    private fun find(field: XdProjectCustomField, id: String?, name: String?): XdEntity {
        val found = if (id != null) XdField.tryFindById(id) ?: XdUser.tryFindById(id)
        else (field as? XdBundleProjectCustomField)?.bundle?.children?.toList()?.firstOrNull { it.name == name }
            ?: name?.let { XdUser.findUser(it) }
        return found ?: throw BadRequestException("No value ${id ?: name} for field ${field.prototype.name}")
    }
}

val issueFieldsPlugin: IssueFieldsPlugin
    get() = ServiceLocator.getBean("issueFieldsPlugin") as IssueFieldsPlugin
