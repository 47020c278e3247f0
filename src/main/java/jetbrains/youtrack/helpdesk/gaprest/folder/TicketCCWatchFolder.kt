package jetbrains.youtrack.helpdesk.gaprest.folder

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.watch.RuleType
import jetbrains.youtrack.helpdesk.Localization
import jetbrains.youtrack.helpdesk.persistent.XdTicketCcFolder

open class TicketCCWatchFolder : HelpdeskTicketCCWatchFolder() {
    override val xdEntity: XdTicketCcFolder by entityDelegate()

    /**
     * The name is localized and cannot be changed.
     */
    open var name: String?
        get() = Localization.ticketCCWatchFolderName()
        set(_) {
        }

    open val fqFolderId: String
        get() = XdTicketCcFolder.get().xdId

    /**
     * Inherited rules minus NOTIFY_ON_NEW_ISSUE;
     * JsonIgnore keeps this list out of JSON output.
     */
    @JsonIgnore
    override fun getNotificationsRules(): List<RuleType> = super.getNotificationsRules().minus(RuleType.NOTIFY_ON_NEW_ISSUE)
}
