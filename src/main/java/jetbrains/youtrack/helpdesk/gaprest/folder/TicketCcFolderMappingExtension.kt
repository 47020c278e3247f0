/*
 * Registers XdTicketCcFolder entities with the issue folder mapping, pairing that entity type with
 * TicketCCWatchFolder as the WatchFolder class that represents it.
 */
package jetbrains.youtrack.helpdesk.gaprest.folder

import jetbrains.charisma.persistent.issueFolders.IssueFoldersMappingExtension
import jetbrains.charisma.persistent.issueFolders.WatchFolder
import jetbrains.youtrack.helpdesk.persistent.XdTicketCcFolder
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Service

@Service
class TicketCcFolderMappingExtension : IssueFoldersMappingExtension {
    override val entityType: XdEntityType<*>
        get() = XdTicketCcFolder
    /**
     * Returns a Class object rather than an instance, and like entityType it is constant.
     */
    override val type: Class<out WatchFolder>
        get() = TicketCCWatchFolder::class.java
}
