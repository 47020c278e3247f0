/*
 * Limits who an issue's security context lets through to the users related to its ticket. User and
 * XdUser targets pass only when they are in that set, and any other target falls back to the
 * default SecurityContext rule.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.SecurityContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.helpdesk.persistent.ticketRelatedUsers
import kotlinx.dnq.query.toSet

class HelpdeskTicketSecurityContext(val issue: XdIssue) : SecurityContext {
    /**
     * Built on the first canAccess call and kept afterwards. PUBLICATION mode lets concurrent
     * first calls each compute the set, but only one result is stored.
     */
    private val contextUsers: Set<XdUser> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        issue.ticketRelatedUsers.toSet()
    }

    override fun canAccess(target: Any?): Boolean {
        // A User is checked through its xdEntity, so both user types are tested against the same
        // XdUser set.
        return when (target) {
            is User -> target.xdEntity in contextUsers
            is XdUser -> target in contextUsers
            else -> super.canAccess(target)
        }
    }
}
