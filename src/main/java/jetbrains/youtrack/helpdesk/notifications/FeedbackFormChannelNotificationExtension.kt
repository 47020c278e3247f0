package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.ChannelNotificationExtension
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class FeedbackFormChannelNotificationExtension : ChannelNotificationExtension {
    override fun getChannelType(): XdEntityType<out XdChannel> {
        return XdFeedbackForm
    }

    /**
     * Every recipient gets the readable ID as the thread subject.
     */
    override fun defineThreadSubject(container: XdProjectDocument, recipient: XdUser): String? {
        return container.idReadable
    }

    /**
     * Feedback form messages carry no reply-to address.
     */
    override fun getReplyToEmail(container: XdProjectDocument): String? {
        return null
    }

}
