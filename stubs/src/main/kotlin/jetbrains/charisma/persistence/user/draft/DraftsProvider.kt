// Stand-in of the host's issue drafts: a new draft issue of the user in a project.
package jetbrains.charisma.persistence.user.draft

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

class DraftsProvider(private val user: XdUser) {
    fun getNewDraft(project: XdProject): XdIssue = XdIssue.new {
        draftOwner = user
        reporter = user
        this.project = project
    }
}
