/*
 * Grants access to a feedback form through the security of the project reached via its parent.
 * Read operations need READ_BASIC on that project, and every other operation needs UPDATE.
 */
package jetbrains.youtrack.helpdesk.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.persistent.security.projectSecurity
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class FeedbackFormSecurity : PerTypeEntitySecurity<XdFeedbackForm> {
    override fun getXdEntityType(): XdEntityType<XdFeedbackForm> = XdFeedbackForm

    /**
     * Any operation for which isRead is false, whatever its kind, falls into the UPDATE branch.
     */
    override fun isAccessible(xdEntity: XdFeedbackForm, operation: Operation, user: XdUser): Boolean = with(xdEntity) {
        val project = parent.project
        return if (isRead(operation)) {
            projectSecurity.isAccessible(project, Operation.READ_BASIC, user)
        } else {
            projectSecurity.isAccessible(project, Operation.UPDATE, user)
        }
    }
}
