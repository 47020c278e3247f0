// Stand-in of the host's issue comments: posted comments are children of their issue; drafts only point to it.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

abstract class XdBaseIssueComment(entity: Entity) : XdComment(entity) {
    abstract val issue: XdIssue
    override val container: XdProjectDocument get() = issue

    companion object : XdNaturalEntityType<XdBaseIssueComment>()
}

class XdIssueComment(entity: Entity) : XdBaseIssueComment(entity) {
    override var issue: XdIssue by xdParent(XdIssue::comments)

    companion object : XdNaturalEntityType<XdIssueComment>() {
        /** A comment the host posts: it gets the visibility its project's policy gives. */
        fun new(text: String, issue: XdIssue, author: XdUser): XdIssueComment = new {
            this.text = text
            this.issue = issue
            this.author = author
        }.also { issue.project.visibilityPolicy.applyVisibility(it) }
    }
}

/** A comment being written; it becomes an XdIssueComment when posted. */
class XdDraftComment(entity: Entity) : XdBaseIssueComment(entity) {
    override var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdNaturalEntityType<XdDraftComment>()
}

/** The posted comments of the issue, oldest first. */
val XdIssue.comments: XdMutableQuery<XdIssueComment> by xdChildren0_N(XdIssueComment::issue)
