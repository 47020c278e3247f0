/*
 * Registers feedback forms as a channel type, mapping the XdFeedbackForm persistent type to the
 * FeedbackForm REST class for the channel machinery.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.persistent.channel.Channel
import jetbrains.charisma.persistent.channel.ChannelTypeAware
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm

import kotlinx.dnq.XdEntityType

import org.springframework.stereotype.Component

@Component
class FeedbackFormTypeAware : ChannelTypeAware {
    override fun getPersistentClass(): XdEntityType<*> {
        return XdFeedbackForm
    }

    override fun getGapClass(): Class<out Channel> {
        return FeedbackForm::class.java
    }
}
