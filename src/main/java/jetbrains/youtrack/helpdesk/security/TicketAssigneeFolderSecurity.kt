/*
 * Lets any user who is not a reporter read the ticket assignee folder. Reporters are refused,
 * every non-read operation is refused for everyone, and the folder entity itself is never
 * consulted.
 */
package jetbrains.youtrack.helpdesk.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.helpdesk.persistent.XdTicketAssigneeFolder
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class TicketAssigneeFolderSecurity : PerTypeEntitySecurity<XdTicketAssigneeFolder> {
    override fun getXdEntityType(): XdEntityType<XdTicketAssigneeFolder> = XdTicketAssigneeFolder

    override fun isAccessible(xdEntity: XdTicketAssigneeFolder, operation: Operation, user: XdUser): Boolean =
        isRead(operation) && user.type != XdUserType.REPORTER
}
