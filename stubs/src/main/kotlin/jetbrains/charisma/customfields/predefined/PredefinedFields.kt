// Stand-in of the host's predefined fields: assignee, priority, type and state, with their prototypes made on first use.
package jetbrains.charisma.customfields.predefined

import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

open class PredefinedField(val fieldName: String, val fieldType: CustomFieldType) {
    val prototype: XdCustomFieldPrototype
        get() = XdCustomFieldPrototype.query(XdCustomFieldPrototype::name eq fieldName).firstOrNull()
            ?: XdCustomFieldPrototype.new {
                name = fieldName
                type = fieldType
            }

    fun getProjectField(project: XdProject): XdProjectCustomField? =
        project.fields.asSequence().firstOrNull { it.prototype.name == fieldName }
}

class IssueStateSuppliedField : PredefinedField("State", singleStateFieldType) {
    /** The supplied states; the ordinal is the element's place in a new state bundle. */
    enum class States(val localizationId: String) {
        SUBMITTED("IssueStateSuppliedField.Submitted"),
        OPEN("IssueStateSuppliedField.Open"),
        IN_PROGRESS("IssueStateSuppliedField.In_Progress"),
        REOPENED("IssueStateSuppliedField.Reopened"),
        FIXED("IssueStateSuppliedField.Fixed"),
        DUPLICATE("IssueStateSuppliedField.Duplicate")
    }
}

val issueAssignee = PredefinedField("Assignee", singleUserFieldType)
val issuePriority = PredefinedField("Priority", singleEnumFieldType)
val issueType = PredefinedField("Type", singleEnumFieldType)
val issueState = IssueStateSuppliedField()
