// Stand-in of the host's project custom fields: a prototype used in one project, with its settings and visibility.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.XdFieldBasedCondition
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

abstract class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var canBeEmpty by xdBooleanProp()
    var isPrivate by xdBooleanProp()
    var emptyFieldText by xdStringProp()
    val visibleTo by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    var condition: XdFieldBasedCondition? by xdLink0_1(XdFieldBasedCondition, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** Shown unless a condition on another field's value hides it. */
    fun isVisibleInIssue(issue: XdIssue): Boolean {
        val condition = condition ?: return true
        val field = condition.field ?: return true
        val values = field.prototype.getValues(issue)
        return if (values.isEmpty()) condition.showForNullValue else values.any { it in condition.values.toList() }
    }

    /** Reading a public field needs read access to the project; private or restricted fields, and changes, need update access. */
    fun isAccessible(operation: Operation): Boolean {
        val user = loggedInUser
        val restricted = isPrivate || !visibleTo.isEmpty && visibleTo.asSequence().none { user in it.users }
        return security.isAccessible(project, if (operation == Operation.READ && !restricted) Operation.READ else Operation.UPDATE)
    }

    companion object : XdEntityType<XdProjectCustomField>() {
        override val entityType = "ProjectCustomField"
    }
}

val XdProject.fields: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.query(XdProjectCustomField::project eq this)

@JvmName("fieldsOf")
fun getFields(project: XdProject): XdQuery<XdProjectCustomField> = project.fields

fun XdQuery<XdProjectCustomField>.filterPrivate(isPrivate: Boolean): XdQuery<XdProjectCustomField> = filter { it.isPrivate == isPrivate }
