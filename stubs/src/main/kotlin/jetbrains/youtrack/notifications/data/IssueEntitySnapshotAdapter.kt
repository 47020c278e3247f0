// Stand-in of the host's issue snapshot for templates: the issue's values as they were when the mail was prepared.
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.core.persistent.issue.XdIssue

class IssueEntitySnapshotAdapter(issue: XdIssue) {
    val entity = issue.entity
    val idReadable: String = issue.idReadable
    val summary: String? = issue.summary
    val description: String? = issue.description
}
