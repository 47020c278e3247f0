/*
 * Moves ticket CC entries from a user who is being removed to the user who replaces them, for both
 * merges and deletions, which share replace.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import org.springframework.stereotype.Component

@Component
open class TicketCCUsersMergeHandler : UserMergeHandler {
  override val priority: Int = 10000
  
  private fun replace(from: XdUser, into: XdUser) {
    // A banned or guest target is never added, so the affected issues just lose the old CC user.
    val canAddInto = !(into.banned || into.isGuest)
    
    XdIssue.filter { it.ticketCCUsers contains from }.asSequence().forEach {
      it.ticketCCUsers.remove(from)
      if (canAddInto) it.ticketCCUsers.add(into)
    }
  }
  
  override fun userMerged(from: XdUser, into: XdUser) {
    replace(from, into)
  }

  override fun userDeleted(deleted: XdUser, successor: XdUser) {
    replace(deleted, successor)
  }
  
}
