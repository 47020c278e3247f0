/*
 * Provides helpers that split a helpdesk comment's text into its body and the author's signature.
 * The signature comes from the author's helpdesk profile and is stripped only when the text ends
 * with it after a separator line. Both public helpers call one private splitter, and each returns
 * one half of its pair.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationCommentAdapter
import jetbrains.youtrack.api.notifications.StaticNotificationConfigurationExtension
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.helpdesk.service.helpdeskUserProfileService
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class HelpdeskNotificationConfigurationExtension : StaticNotificationConfigurationExtension() {
    init {
        clazz = javaClass
        refName = "HelpdeskUtils"
    }

    companion object {
        @JvmStatic
        fun getCommentBody(comment: NotificationCommentAdapter): String? {
            return decomposeComment(comment).first
        }

        @JvmStatic
        fun getCommentSignature(comment: NotificationCommentAdapter): String? {
            return decomposeComment(comment).second
        }

        // Splits the comment text into the body and the author's signature appended after the "___" separator
        private fun decomposeComment(comment: NotificationCommentAdapter): Pair<String?, String?> {
            val author = comment.author.toXd<XdUser>()
            val signature = helpdeskUserProfileService.getHelpdeskUserProfile(author).commentSignature.trim()
            val trimmedCommentText = comment.text?.trim()
            val separatorAndSignature = "\n___\n$signature"

            // Example: with signature 'Support team' and text 'Thanks\n___\nSupport team ',
            // trimming makes the text end with the suffix, giving ('Thanks', 'Support team'). A
            // blank signature or no match gives (trimmed text, null), and null text gives (null,
            // null).
            return if (signature.isNotBlank() && (trimmedCommentText ?: "").endsWith(separatorAndSignature)) {
                Pair(trimmedCommentText?.removeSuffix(separatorAndSignature), signature)
            } else {
                Pair(trimmedCommentText, null)
            }
        }
    }
}
