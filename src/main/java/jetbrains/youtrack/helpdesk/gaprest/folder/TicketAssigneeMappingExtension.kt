/*
 * Registers XdTicketAssigneeFolder entities with the issue folder mapping, pairing that entity
 * type with TicketAssigneeWatchFolder as the WatchFolder class that represents it.
 */
package jetbrains.youtrack.helpdesk.gaprest.folder

import jetbrains.charisma.persistent.issueFolders.IssueFoldersMappingExtension
import jetbrains.charisma.persistent.issueFolders.WatchFolder
import jetbrains.youtrack.helpdesk.persistent.XdTicketAssigneeFolder
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Service

@Service
class TicketAssigneeMappingExtension : IssueFoldersMappingExtension {
    override val entityType: XdEntityType<*>
        get() = XdTicketAssigneeFolder
    /**
     * Both getters return constants, so the pairing never changes at runtime.
     */
    override val type: Class<out WatchFolder>
        get() = TicketAssigneeWatchFolder::class.java
}
