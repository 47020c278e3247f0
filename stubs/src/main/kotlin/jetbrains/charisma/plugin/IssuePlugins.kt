// Stand-in of the host's issue extension points: copying issues, security contexts, visible saved searches.
package jetbrains.charisma.plugin

import jetbrains.gap.resource.SecurityContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdWatchFolder
import kotlinx.dnq.query.XdQuery

/** Copies what a plug-in keeps on an issue when the issue is copied. */
interface IssueCopyHandler {
    fun handle(from: XdIssue, to: XdIssue)
}

interface IssueSecurityContextProvider {
    fun getSecurityContext(issue: XdIssue): SecurityContext?
}

interface VisibleWatchFoldersProvider {
    val ordinal: Int
    fun getVisibleFoldersUnsorted(user: XdUser): XdQuery<XdWatchFolder>
}
