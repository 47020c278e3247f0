package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationTemplateDescriptor
import org.springframework.stereotype.Component

/**
 * Needed in the email body of the comment-for-reporter case.
 */
@Component
class HelpdeskCommentTemplate : AbstractNotificationTemplateDescriptor("helpdesk_comment.ftl")
