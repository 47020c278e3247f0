/*
 * Exposes a project's help desk settings under the name helpDeskSettings by wrapping the project's
 * stored settings entity as ProjectHelpDeskSettings through XodusDatabase.
 */
package jetbrains.youtrack.helpdesk.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPluginExtension
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings

import org.springframework.stereotype.Service

@Service
open class HelpDeskProjectPluginExtension : ProjectPluginExtension {

    /**
     * A new wrapper is made on each call; nothing is cached here.
     */
    override fun get(resource: Project): ProjectHelpDeskSettings {
        return XodusDatabase.wrap(ProjectHelpDeskSettings::class.java, resource.xdEntity.helpDeskSettings.entity)
    }

    override val name: String = "helpDeskSettings"

}
