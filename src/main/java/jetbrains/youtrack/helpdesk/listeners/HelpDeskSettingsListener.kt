/*
 * When help desk settings are added, this listener fills an unset default form with the first of
 * their feedback forms, before constraints are checked.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings

import kotlinx.dnq.query.firstOrNull

import org.springframework.stereotype.Component

@Component
open class HelpDeskSettingsListener : SelfRegisteredXdListener<XdProjectHelpDeskSettings>() {

    override fun addedSyncBeforeConstraints(added: XdProjectHelpDeskSettings) {

        if (added.defaultForm == null) {
            // Stays null when there are no forms, because firstOrNull returns null on an empty
            // query.
            added.defaultForm = added.feedbackForms.firstOrNull()
        }
    }
}
