/*
 * Declares ticketCCUsers, a many-valued link from issues to users; deleting either side only
 * clears the link.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N

val XdIssue.ticketCCUsers : XdMutableQuery<XdUser> by xdLink0_N(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
