/*
 * Extends the helpdesk policy so that an issue may list, as permitted users, up to
 * MAX_CC_REPORTERS project reporters besides its own reporter, plus any number of non-reporter
 * users. Such listed reporters count as issue reporters under the comment rules. Applying
 * visibility trims the list to that limit, and the checks reject issues or requested changes that
 * exceed it.
 */
package jetbrains.youtrack.helpdesk.visibility

import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.toMutableSet

class MultipleReportersHelpdeskVisibilityPolicy(visibilityGroup: XdUserGroup, helpdeskSettings: XdProjectHelpDeskSettings, privateCommentFlag: FeatureFlag) : HelpdeskVisibilityPolicy(visibilityGroup, helpdeskSettings, privateCommentFlag) {

    /**
     * Issues need the single visibility group and at most five reporter users; comments use the
     * comment check, and any other entity falls back to the base rule.
     */
    override fun isAllowedOrDefaultVisibility(entity: XdVisibilityEntity) = when (entity) {
        is XdIssue -> {
            entity.permittedGroup.size() == 1 && entity.permittedGroup.first() == visibilityGroup
                    && entity.permittedUser.asIterable().filter { projectReportersProvider.isReporter(it, entity.project) }.size <= MAX_CC_REPORTERS
        }
        is XdComment -> isAllowedCommentVisibility(entity)
        else -> super.isAllowedOrDefaultVisibility(entity)
    }

    override fun isIssueReporter(user: XdUser, issue: XdProjectDocument): Boolean =
            user == issue.reporter || projectReportersProvider.isReporter(user, issue.project) && user in issue.permittedUser


    override fun applyVisibility(issue: XdIssue) {
        issue.permittedGroup.clear()
        issue.permittedGroup.add(visibilityGroup)
        // Example: if six reporters and two other users are listed besides the issue's reporter,
        // the first five reporters in list order and both other users are kept; the issue's own
        // reporter is excluded and not added back.
        val (existedReporters, existedNonReporters) = issue.permittedUser.exclude(issue.reporter).toList().partition { projectReportersProvider.isReporter(it, issue.project) }
        issue.permittedUser.clear()
        issue.permittedUser.addAll(existedReporters.take(MAX_CC_REPORTERS))
        issue.permittedUser.addAll(existedNonReporters)
    }

    override fun canChangeVisibility(issue: XdIssue, permittedUser: XdQuery<XdUser>, permittedGroup: XdQuery<XdUserGroup>): Boolean {
        if (!hasUpdateAccessToVisibility(loggedInUser)) {
            return false
        }
        // An empty group request passes; otherwise the request must be exactly the visibility
        // group.
        if (!permittedGroup.isEmpty && (permittedGroup.size() != 1 || permittedGroup.first() != visibilityGroup)) {
            return false
        }

        // Existing permitted users of every kind are merged with the requested reporters, so
        // non-reporters already listed also count against the limit.
        val unionPermittedUsers = issue.permittedUser.toMutableSet()
        unionPermittedUsers.addAll(permittedUser.asIterable().filter { projectReportersProvider.isReporter(it, issue.project) })
        unionPermittedUsers.remove(issue.reporter)
        return unionPermittedUsers.size <= MAX_CC_REPORTERS
    }

    override fun isAllowedCommentVisibility(comment: XdComment): Boolean {
        return (projectReportersProvider.isReporter(comment.author, comment.project) && comment.permittedGroup.isEmpty && comment.permittedUser.isEmpty)
                || helpdeskSettings.isAgent(comment.author) || (comment.permittedGroup.size() == 1 && comment.permittedGroup.first() == visibilityGroup && comment.permittedUser.isEmpty)
    }

    /**
     * Always false, so canChangeVisibility returns false before it reaches the reporter count.
     */
    override fun hasUpdateAccessToVisibility(user: XdUser) = false

    companion object {
        const val MAX_CC_REPORTERS = 5
    }
}
