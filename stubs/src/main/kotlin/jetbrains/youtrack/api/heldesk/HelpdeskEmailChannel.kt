// Stand-in of the host's mail channel as the help desk sees it: whether a ticket came by mail, and the CCs a mailed comment had.
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.xdStringProp
import org.springframework.stereotype.Component

/** The CC addresses of the mail a comment came in with, comma-separated; the host's mail intake sets it. */
var XdIssueComment.mailCC: String? by xdStringProp()

@Component("helpdeskEmailChannel")
class HelpdeskEmailChannel {
    fun hasEmailChannel(issue: XdIssue): Boolean = issue.channel?.type == MAIL_CHANNEL_TYPE

    fun getCCEmailsFor(comment: XdIssueComment): Set<String> =
        comment.mailCC.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    companion object {
        /** The type of the channel of issues that came by mail. */
        const val MAIL_CHANNEL_TYPE = "Email"
    }
}

val helpdeskEmailChannel: HelpdeskEmailChannel
    get() = ServiceLocator.getBean("helpdeskEmailChannel") as HelpdeskEmailChannel
