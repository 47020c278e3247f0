/*
 * A WatchFolderReason for the ticket-assignee watch rule. Its type and name are the same constant
 * text. Its debug string, which toString also returns, is "AS#" followed by the underlying entity
 * id.
 */
package jetbrains.youtrack.helpdesk.notifications.analysis

import jetbrains.youtrack.notifications.analyzer.WatchFolderReason
import jetbrains.youtrack.persistent.XdWatchRule

class TicketAssigneeReason(watchRule: XdWatchRule, reasonIssueId: String) : WatchFolderReason(watchRule, reasonIssueId) {
    companion object {
        const val PREFIX = "AS#"
        const val TYPE = "ticket assignee"
    }

    override val type
        get() = TYPE
    override val name: String
        get() = "ticket assignee"
    override val debugInfo: String
        get() = PREFIX + underlyingEntityId

    override fun toString(): String = debugInfo
}
