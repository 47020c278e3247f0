// Stand-in of the host's issue drafts: a new draft issue of the user in a project, with the project fields' default values.
package jetbrains.charisma.persistence.user.draft

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList

class DraftsProvider(private val user: XdUser) {
    fun getNewDraft(project: XdProject): XdIssue = XdIssue.new {
        draftOwner = user
        reporter = user
        this.project = project
    }.also { draft ->
        project.fields.asSequence().filterIsInstance<XdBundleProjectCustomField>().filter { !it.defaultValues.isEmpty }
            .forEach { it.prototype.setValue(draft, it.defaultValues.toList()) }
    }
}
