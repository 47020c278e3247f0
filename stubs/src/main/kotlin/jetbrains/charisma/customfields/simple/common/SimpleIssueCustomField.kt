// Stand-in of the host's REST simple issue field: a plain value (text, number, date, user) of a project field on an issue.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistent.Issue

open class SimpleIssueCustomField(issue: Issue? = null, projectCustomField: ProjectCustomField? = null) :
    IssueCustomField(issue, projectCustomField) {
    val rawValue: Any? get() = storedValue

    fun canAccess(): Boolean = isAccessible()
}
