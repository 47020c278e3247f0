/*
 * Defines a singleton watch folder named Ticket Assignees. It spans all helpdesk projects and is
 * owned by the search user. Its companion has helpers that find or add a user's watch rule on this
 * folder, always the one instance returned by get().
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.watch.RuleType
import jetbrains.youtrack.persistent.XdSearchUser
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.watchRules
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

@ApiJsIgnore
class XdTicketAssigneeFolder(entity: Entity) : XdWatchFolder(entity) {
  override val owner: XdUser
    get() = XdSearchUser.get()
  override val queryProjects: XdQuery<XdProject>
    get() = XdProject
        .query(XdProject::type eq XdProjectType.HELPDESK)
  override val explicit: Boolean
    get() = false

  companion object : XdSingletonEntityType<XdTicketAssigneeFolder>("TicketAssigneeFolder", TransientStoreContainer) {

    override fun XdTicketAssigneeFolder.initSingleton() {
      name = "Ticket Assignees"
    }

    /**
     * Returns the user's first watch rule that points at this folder, or null when there is none.
     */
    fun findSubscription(user: XdUser) =
        user.watchRules.firstOrNull(XdWatchRule::watchFolder eq XdTicketAssigneeFolder.get())

    /**
     * Always adds a new rule without looking for an existing one. The mask is reset to 0 first,
     * and then new-issue, update and comment notifications are switched on.
     */
    fun createSubscription(user: XdUser) =
        XdWatchRule.new {
          mask = 0
          owner = user
          watchFolder = XdTicketAssigneeFolder.get()
          set(RuleType.NOTIFY_ON_NEW_ISSUE, true)
          set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true)
          set(RuleType.NOTIFY_ON_COMMENT_POST, true)
        }

    /**
     * Looks up the rule for this user and folder through XdWatchRule.findOrNew and applies the
     * same three notification settings.
     */
    fun getOrCreateSubscription(user: XdUser) =
        XdWatchRule.findOrNew(user, XdTicketAssigneeFolder.get()) {
          set(RuleType.NOTIFY_ON_NEW_ISSUE, true)
          set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true)
          set(RuleType.NOTIFY_ON_COMMENT_POST, true)
        }
  }
}
