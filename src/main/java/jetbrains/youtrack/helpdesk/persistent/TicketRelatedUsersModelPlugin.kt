/*
 * Registers the ticketRelatedUsers extension property on XdIssue with the entity model, so the
 * link can be persisted and queried.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import kotlin.reflect.KProperty1
import org.springframework.stereotype.Component

@Component
class TicketRelatedUsersModelPlugin: XdModelPlugin {
    override fun getTypeExtensions(): List<KProperty1<out XdEntity, *>> = listOf(XdIssue::ticketRelatedUsers)
}
