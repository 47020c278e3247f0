/*
 * Gives each newly added project that has no help desk settings a new, disabled settings entity
 * before constraints run. Code that reads project.helpDeskSettings then finds a value.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings

import kotlinx.dnq.util.getSafe

import org.springframework.stereotype.Component

@Component
class HelpDeskSettingsProjectListener : SelfRegisteredXdListener<XdProject>() {

    override fun addedSyncBeforeConstraints(added: XdProject) {

        // getSafe returns null for an unset link instead of failing, and a project that already
        // has settings keeps them.
        if (added.getSafe(XdProject::helpDeskSettings) == null) {
            added.helpDeskSettings = XdProjectHelpDeskSettings.new {
                enabled = false
            }
        }
    }
}
