/*
 * A transient-store singleton watch folder named "Ticket CCs", whose watch rules switch on
 * comment-post notifications for a user. The companion offers three ways to reach a user's rule
 * for this folder: look up only, always create, or find-or-create. Each resolves the folder
 * through get(). The folder reports the search user as its owner, covers only helpdesk-type
 * projects and is not explicit.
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
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.watchRules
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.singleton.XdSingletonEntityType

@ApiJsIgnore
class XdTicketCcFolder(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdSingletonEntityType<XdTicketCcFolder>("TicketCcFolder", TransientStoreContainer) {
        override fun XdTicketCcFolder.initSingleton() {
            name = "Ticket CCs"
        }

        /**
         * Returns null when the user has no rule bound to this folder, and never creates one.
         */
        fun findSubscription(user: XdUser) = user.watchRules.firstOrNull(XdWatchRule::watchFolder eq XdTicketCcFolder.get())

        /**
         * A new rule is made on every call without checking for an existing one, so calling it
         * twice gives the user two rules.
         */
        fun createSubscription(user: XdUser) = XdWatchRule.new {
            // The mask starts at 0 before the comment-post flag is set.
            mask = 0
            owner = user
            watchFolder = XdTicketCcFolder.get()
            set(RuleType.NOTIFY_ON_COMMENT_POST, true)
        }

        /**
         * Unlike createSubscription, this goes through findOrNew keyed by user and folder, and
         * still ensures the comment-post flag is on.
         */
        fun getOrCreateSubscription(user: XdUser) = XdWatchRule.findOrNew(user, XdTicketCcFolder.get()) {
            set(RuleType.NOTIFY_ON_COMMENT_POST, true)
        }
    }

    override val owner: XdUser
        get() = XdSearchUser.get()
    override val queryProjects: XdQuery<XdProject>
        get() = XdProject.query(XdProject::type eq XdProjectType.HELPDESK)
    override val explicit: Boolean
        get() = false
}
