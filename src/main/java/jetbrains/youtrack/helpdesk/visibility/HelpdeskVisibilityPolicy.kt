/*
 * Enforces helpdesk visibility on issues and comments: applying visibility resets an entity so
 * that only the given group may see it, and the assertions reject other settings. Comments get two
 * exemptions: a reporter's comment on an issue they report is left alone, and an agent's draft
 * keeps its visibility while the private-comment flag is off. The assert methods call the open
 * checks, so subclasses can change the rules by overriding those checks. The private apply helper
 * performs the actual reset.
 */
package jetbrains.youtrack.helpdesk.visibility

import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicy
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.persistent.XdDraftComment

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.size

open class HelpdeskVisibilityPolicy(
        protected val visibilityGroup: XdUserGroup,
        protected val helpdeskSettings: XdProjectHelpDeskSettings,
        protected val privateCommentFlag: FeatureFlag
) : VisibilityPolicy {

    override fun applyVisibility(issue: XdIssue) {
        apply(issue)
    }

    /** @return true if user is issue reporter
     */
    protected open fun isIssueReporter(user: XdUser, issue: XdProjectDocument) =
            user == issue.reporter

    /**
     * The reporter exemption is checked first, so a reporter's own comment keeps its current
     * visibility instead of being reset to the group.
     */
    override fun applyVisibility(comment: XdComment) {
        if (projectReportersProvider.isReporter(comment.author, comment.project) && isIssueReporter(comment.author, comment.container)) {
            return
        }

        if (comment is XdDraftComment && helpdeskSettings.isAgent(comment.author) && !privateCommentFlag.isEnabled) {
            return // not correct visibility for agent during comment adding is allowed. It will be applied to draft comment when it will be published.
        }

        apply(comment)
    }

    /**
     * True only when no individual users are listed and the visibility group is the single
     * permitted group; for example, a second group or any one permitted user makes it false.
     */
    open fun isAllowedOrDefaultVisibility(entity: XdVisibilityEntity): Boolean {
        return entity.permittedUser.isEmpty && entity.permittedGroup.size() == 1 && entity.permittedGroup.first() == visibilityGroup
    }

    /**
     * This base policy never allows issue visibility to change; subclasses may override this.
     */
    open fun canChangeVisibility(issue: XdIssue, permittedUser: XdQuery<XdUser>, permittedGroup: XdQuery<XdUserGroup>): Boolean {
        return false
    }

    /**
     * Only agents may change a comment's visibility, and only while the comment is a draft or not
     * yet saved.
     */
    override fun canChangeVisibility(comment: XdComment): Boolean {
        return (comment is XdDraftComment || comment.isNew) && helpdeskSettings.isAgent(comment.author)
    }

    override fun canAddPublicComment(issue: XdIssue): Boolean {
        // comment visibility ignored while comment adding, changed on publishing
        return helpdeskSettings.isAgent(loggedInUser) || isIssueReporter(loggedInUser, issue)
    }

    override fun assertVisibility(issue: XdIssue) {
        if (!isAllowedOrDefaultVisibility(issue)) {
            throw LogicException("Can't update issue visibility in Helpdesk project")
        }
    }

    override fun assertVisibility(comment: XdComment) {
        if (!isAllowedCommentVisibility(comment)) {
            throw LogicException("Comment visibility in Helpdesk project can be only updated by agent")
        }
    }

    /**
     * A comment passes if a reporter wrote it with no restrictions, if an agent wrote it with any
     * visibility, or if it has the default single-group visibility.
     */
    open fun isAllowedCommentVisibility(comment: XdComment): Boolean {
        return (projectReportersProvider.isReporter(comment.author, comment.project) && comment.permittedGroup.isEmpty && comment.permittedUser.isEmpty)
                || helpdeskSettings.isAgent(comment.author) || isAllowedOrDefaultVisibility(comment)
    }

    open fun hasUpdateAccessToVisibility(user: XdUser): Boolean {
        return false
    }

    /**
     * Both sets are cleared before the group is added, so earlier users or groups are dropped and
     * exactly the visibility group remains.
     */
    private fun apply(entity: XdVisibilityEntity) {
        entity.permittedGroup.clear()
        entity.permittedUser.clear()
        entity.permittedGroup.add(visibilityGroup)
    }
}
