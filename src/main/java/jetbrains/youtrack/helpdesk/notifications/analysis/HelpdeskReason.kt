/*
 * Describes why a helpdesk notification is sent, tied to one issue comment. The type and name are
 * both the constant "helpdesk". The issue id, entity id and entity all come from that comment, and
 * the mask is always the comment-post rule mask. ccReporters and ccOnly are only carried along and
 * never affect identity.
 */
package jetbrains.youtrack.helpdesk.notifications.analysis

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.watch.RuleType
import jetbrains.youtrack.persistent.XdIssueComment

class HelpdeskReason(
    val comment: XdIssueComment,
    val ccReporters: List<XdUser>? = null,
    val ccOnly: Boolean? = null
) : Reason {
    override val type: String = TYPE
    override val name: String = TYPE
    override val issueId: String
        get() = comment.issue.idReadable
    override val underlyingEntityId: String
        get() = comment.xdId
    override val underlyingEntity: Entity
        get() = comment.entity
    override val mask: Int
        get() = RuleType.NOTIFY_ON_COMMENT_POST.mask

    /**
     * Equality looks only at the comment, so two reasons for the same comment are equal even if
     * their ccReporters or ccOnly differ.
     */
    override fun equals(other: Any?): Boolean {
        return other != null &&
                other is HelpdeskReason &&
                other.comment == comment
    }

    override fun hashCode(): Int {
        return comment.hashCode()
    }

    /**
     * Built from PREFIX and the comment's xdId; an xdId of 5 would give "HR#5".
     */
    val debugInfo: String
        get() = "$PREFIX$underlyingEntityId"

    override fun toString(): String {
        return debugInfo
    }

    companion object {
        const val PREFIX = "HR#"
        const val TYPE = "helpdesk"
    }
}
