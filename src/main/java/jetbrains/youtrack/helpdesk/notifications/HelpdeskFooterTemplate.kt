/*
 * Registers helpdesk_footer.ftl as a template bean, which both helpdesk reporter cases require for
 * email bodies.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

@Component
class HelpdeskFooterTemplate : AbstractNotificationTemplateDescriptor("helpdesk_footer.ftl")
