/*
 * Gives a user both the ticket-assignee and the ticket-CC folder subscriptions, and skips special
 * users. One function always calls createSubscription, while the other calls
 * getOrCreateSubscription.
 */
package jetbrains.youtrack.helpdesk.notifications.analysis

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.helpdesk.persistent.XdTicketAssigneeFolder
import jetbrains.youtrack.helpdesk.persistent.XdTicketCcFolder

fun createTicketSubscriptions(user: XdUser) {
    if (user.isSpecial) return
    XdTicketAssigneeFolder.createSubscription(user)
    XdTicketCcFolder.createSubscription(user)
}

fun getOrCreateTicketSubscriptions(user: XdUser) {
    if (user.isSpecial) return
    XdTicketAssigneeFolder.getOrCreateSubscription(user)
    XdTicketCcFolder.getOrCreateSubscription(user)
}
