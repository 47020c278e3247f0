/*
 * Decides which issue fields are SLA fields and replaces them with read-only SLA wrappers.
 * isAcceptable checks the field's name against the SLA fields of the issue's project. It caches
 * each answer by field id in a map scoped to the gap context, so repeated checks skip the project
 * lookup. postProcess then wraps fields that have a value and drops those without one.
 */
package jetbrains.youtrack.helpdesk.gaprest.field

import jetbrains.charisma.customfields.api.getName
import jetbrains.charisma.customfields.rest.IssueCustomFieldPostProcessor
import jetbrains.charisma.customfields.simple.common.SimpleIssueCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistent.gapContextLazy
import jetbrains.youtrack.helpdesk.persistent.slaFields

import org.springframework.stereotype.Service

@Service
class SlaIssueCustomFieldPostProcessor : IssueCustomFieldPostProcessor {

  private val acceptableFields: HashMap<String, Boolean> by gapContextLazy { hashMapOf() }

  override fun postProcess(issueCustomField: IssueCustomField): IssueCustomField? {
    // A field with no value yields null; any other field is cast to SimpleIssueCustomField and
    // wrapped.
    return when (issueCustomField.value) {
      null -> null
      else -> SlaIssueCustomField(issueCustomField as SimpleIssueCustomField)
    }
  }

  override fun isAcceptable(issueCustomField: IssueCustomField): Boolean {
    // A missing issue, project or SLA list yields false, and that false is cached too.
    return acceptableFields.getOrPut(issueCustomField.id) {
      val slaFields = issueCustomField.issue?.project?.xdEntity?.slaFields
      val slaFieldNames = slaFields?.map { it.getName() }
      slaFieldNames?.contains(issueCustomField.name) ?: false
    }
  }
}
