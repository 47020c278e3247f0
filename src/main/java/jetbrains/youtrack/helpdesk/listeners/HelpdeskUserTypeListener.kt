/*
 * Reacts to non-special users being created or changing type by adjusting help desk state. On
 * creation, agents and standard users get ticket subscriptions; reporters get none. On a type
 * change, the branch is chosen by the previous type. Leaving the agent type removes the user from
 * every project's help desk agents, and a move from agent or standard to reporter turns email
 * notifications back on.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.helpdesk.notifications.analysis.createTicketSubscriptions
import jetbrains.youtrack.helpdesk.notifications.analysis.getOrCreateTicketSubscriptions
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.persistent.profile
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class HelpdeskUserTypeListener : SelfRegisteredXdListener<XdUser>() {
    override fun addedSyncBeforeConstraints(added: XdUser) {
        if (added.isSpecial) {
            return
        }
        when (added.type) {
            XdUserType.AGENT -> typeInitialisedAsAgent(added)
            XdUserType.STANDARD_USER -> typeInitialisedAsStandard(added)
            XdUserType.REPORTER -> typeInitialisedAsReporter(added)
        }
    }

    override fun updatedSyncBeforeConstraints(old: XdUser, current: XdUser) {
        if (current.isSpecial) {
            return
        }
        // Only type changes matter here; edits to other user fields are ignored.
        if (current.hasChanges(XdUser::type)) {
            // getSafe reads the type as it was before this update, which picks the branch below.
            val oldType = old.getSafe(XdUser::type)
            when (oldType) {
                XdUserType.AGENT -> typeChangedFromAgent(current)
                XdUserType.STANDARD_USER -> typeChangedFromStandard(current)
                XdUserType.REPORTER -> typeChangedFromReporter(current)
            }
        }
    }

    /**
     * Agent membership is dropped whatever the new type is; the new type only decides the
     * notification step.
     */
    private fun typeChangedFromAgent(user: XdUser) {
        XdProjectHelpDeskSettings.all()
                .filter { it.agents contains user }
                .asSequence()
                .forEach { it.agents.remove(user) }
        // Only a change to reporter re-enables email notifications; a change from agent to
        // standard leaves them as they were.
        if (user.type == XdUserType.REPORTER) {
            user.profile.disableEmailNotifications = false
        }
    }

    private fun typeChangedFromStandard(user: XdUser) {
        if (user.type == XdUserType.REPORTER) {
            user.profile.disableEmailNotifications = false
        }
    }

    /**
     * Uses the get-or-create variant, unlike the creation path, which calls
     * createTicketSubscriptions directly.
     */
    private fun typeChangedFromReporter(user: XdUser) {
        getOrCreateTicketSubscriptions(user)
    }

    private fun typeInitialisedAsAgent(user: XdUser) {
        createTicketSubscriptions(user)
    }

    private fun typeInitialisedAsStandard(user: XdUser) {
        createTicketSubscriptions(user)
    }

    /**
     * Reporters get no subscriptions when created; they get them only if their type later changes
     * away from reporter.
     */
    private fun typeInitialisedAsReporter(user: XdUser) {
    }
}
