// Stand-in of the host's visibility policies: a project's rule for who may see its issues and comments; open by default.
package jetbrains.youtrack.core.persistent.visibility

import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

/** The defaults limit nothing and allow every change. */
interface VisibilityPolicy {
    fun applyVisibility(issue: XdIssue) {}
    fun applyVisibility(comment: XdComment) {}
    fun canChangeVisibility(comment: XdComment): Boolean = true
    fun canAddPublicComment(issue: XdIssue): Boolean = true
    fun assertVisibility(issue: XdIssue) {}
    fun assertVisibility(comment: XdComment) {}
}

object OpenVisibilityPolicy : VisibilityPolicy

/** Beans of this type give the policy of the projects they apply to. */
interface VisibilityPolicyProvider {
    fun isApplicableTo(project: XdProject): Boolean
    fun getVisibilityPolicy(project: XdProject): VisibilityPolicy
    fun shouldUpdateVisibilityOnProjectChange(oldProject: XdProject, newProject: XdProject, issue: XdIssue): Boolean
}
