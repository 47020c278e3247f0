/*
 * Applies the same rule to the ticket CC folder: only read operations by non-reporter users are
 * allowed, whichever folder entity is checked.
 */
package jetbrains.youtrack.helpdesk.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.helpdesk.persistent.XdTicketCcFolder
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class TicketCcFolderSecurity : PerTypeEntitySecurity<XdTicketCcFolder> {
    override fun getXdEntityType(): XdEntityType<XdTicketCcFolder> = XdTicketCcFolder

    override fun isAccessible(xdEntity: XdTicketCcFolder, operation: Operation, user: XdUser): Boolean =
        isRead(operation) && user.type != XdUserType.REPORTER
}
