/*
 * Pins the default helpdesk searches for members of any group that is the team of a helpdesk-type
 * project. When such a group is created, all its members are handled; when it is updated, only
 * users added in that change are handled. For each user, both the all-issues and all-tickets saved
 * queries are fetched or created, then pinned unless the user already set up their own watch.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.charisma.watchfolder.DefaultSavedQueryProvider
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.helpdesk.plugin.AllIssuesQueryProvider
import jetbrains.youtrack.helpdesk.plugin.AllTicketsQueryProvider
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getAddedLinks
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class HelpdeskTeamListener : SelfRegisteredXdListener<XdUserGroup>() {


    @Autowired
    lateinit var allTicketsQueryProvider: AllTicketsQueryProvider

    @Autowired
    lateinit var allIssuesQueryProvider: AllIssuesQueryProvider

    override fun addedSync(added: XdUserGroup) {
        if (added.isHelpdeskTeam()) {
            added.users.asSequence().forEach { it.starHelpdeskSearches() }
        }
    }

    override fun updatedSync(old: XdUserGroup, current: XdUserGroup) {
        if (current.isHelpdeskTeam()) {
            // Existing members are not revisited, so a pin they removed earlier stays removed.
            old.getAddedLinks(XdUserGroup::users).asSequence().forEach {
                it.starHelpdeskSearches()
            }
        }
    }

    private fun XdUserGroup.isHelpdeskTeam(): Boolean {
        return this.teamProjects.asSequence().any { it.type == XdProjectType.HELPDESK }
    }

    private fun XdUser.starHelpdeskSearches() {
        allIssuesQueryProvider.pinSearchIfUntouched(this)
        allTicketsQueryProvider.pinSearchIfUntouched(this)
    }

    /**
     * For example, a non-owner who already has a watch rule is left unchanged, while the owner is
     * pinned again even with a rule.
     */
    private fun DefaultSavedQueryProvider.pinSearchIfUntouched(user: XdUser) {
        val search = this.getOrCreateSavedQuery()
        val watchRule = search.getWatchRule(user)
        // leave the search alone if the user already has a watch rule for it, unless they own it
        if (watchRule != null && (user != search.owner)) {
            return
        }
        search.setPinned(user, true)
    }
}
