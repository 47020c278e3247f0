/*
 * Presents the XdTicketAssigneeFolder entity as a watch folder built on
 * HelpdeskTicketCCWatchFolder, with a localized name that ignores writes.
 */
package jetbrains.youtrack.helpdesk.gaprest.folder

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.helpdesk.Localization
import jetbrains.youtrack.helpdesk.persistent.XdTicketAssigneeFolder

open class TicketAssigneeWatchFolder : HelpdeskTicketCCWatchFolder() {
    override val xdEntity: XdTicketAssigneeFolder by entityDelegate()

    /**
     * The name is localized and cannot be changed.
     */
    open var name: String?
        get() = Localization.ticketAssigneeWatchFolderName()
        set(_) {
        }

    /**
     * Read on each access from the folder returned by XdTicketAssigneeFolder.get(), not from
     * xdEntity.
     */
    open val fqFolderId: String
        get() = XdTicketAssigneeFolder.get().xdId
}
