/*
 * A WatchFolderReason for the ticket-CC watch rule. Its type and name are the same constant text.
 * Its debug string, which toString also returns, is "CC#" followed by the underlying entity id.
 */
package jetbrains.youtrack.helpdesk.notifications.analysis

import jetbrains.youtrack.notifications.analyzer.WatchFolderReason
import jetbrains.youtrack.persistent.XdWatchRule

class TicketCcReason(watchRule: XdWatchRule, reasonIssueId: String) : WatchFolderReason(watchRule, reasonIssueId) {
    companion object {
        const val PREFIX = "CC#"
        const val TYPE = "ticket cc"
    }

    override val type
        get() = TYPE
    override val name: String
        get() = "ticket cc"
    override val debugInfo: String
        get() = PREFIX + underlyingEntityId

    override fun toString(): String = debugInfo
}
