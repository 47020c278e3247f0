/*
 * Checks each comment against its project's visibility policy when the comment is created, and
 * again when its permitted group or user changes. On creation it also appends the author's
 * helpdesk comment signature. That happens only for an XdIssueComment with neither a permitted
 * group nor a permitted user, on an issue without an external reference, in a project whose help
 * desk is enabled.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.service.HelpdeskUserProfileService
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.scripts.extensions.hasExternalReference

import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.util.hasChanges

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class HelpdeskCommentListener : SelfRegisteredXdListener<XdBaseIssueComment>() {

    @Autowired
    lateinit var profileService: HelpdeskUserProfileService

    override fun addedSyncBeforeConstraints(added: XdBaseIssueComment) {
        val issue = added.issue
        issue.project.visibilityPolicy.assertVisibility(added)
        if (!issue.hasExternalReference() && issue.project.helpDeskSettings.enabled && added.permittedGroup.isEmpty && added.permittedUser.isEmpty && added is XdIssueComment) {
            val currentUserSignature = profileService.getHelpdeskUserProfile(added.author).commentSignature
            // Both sides are trimmed before comparing, so text that already ends with the
            // signature is not signed twice, and a blank signature adds nothing.
            if (currentUserSignature.isNotBlank() && !(added.text ?: "").trim().endsWith(currentUserSignature.trim())) {
                // Example: text "Thanks  " with signature "Support" becomes
                // "Thanks\n___\nSupport". Null text yields just the separator and the signature.
                added.text = (added.text?.trimEnd() ?: "") + "\n___\n" + currentUserSignature
            }
        }
    }

    override fun updatedSyncBeforeConstraints(old: XdBaseIssueComment, current: XdBaseIssueComment) {
        // Edits to other fields, such as the text, skip the visibility check.
        if (current.hasChanges(XdBaseIssueComment::permittedGroup) ||
                current.hasChanges(XdBaseIssueComment::permittedUser)) {
            current.issue.project.visibilityPolicy.assertVisibility(current)
        }
    }
}
