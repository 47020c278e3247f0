/*
 * Supplies the display name of a feedback-form entity for channel name lookups, registered under
 * the feedback form entity type.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class FeedbackFormNameValueResolverFactory : ChannelNameValueResolverFactory() {

  override val typeName: String = XdFeedbackForm.entityType

  override fun getName(entity: Entity) = (entity.toXd<XdFeedbackForm>()).name
}
