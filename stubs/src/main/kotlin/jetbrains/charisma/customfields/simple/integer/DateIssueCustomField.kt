// Stand-in of the host's REST date issue field: a date of a project field on an issue, in milliseconds.
package jetbrains.charisma.customfields.simple.integer

import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistent.Issue

open class DateIssueCustomField(issue: Issue? = null, projectCustomField: ProjectCustomField? = null) :
    IssueCustomField(issue, projectCustomField) {
    open fun getRawValue(): Any? = storedValue
}
