/*
 * Presents one SLA rule configuration attached to a project, backed by a plugin entry
 * configuration entity, and reaches the app that owns the rule through that entry's plugin.
 */
package jetbrains.youtrack.helpdesk.gaprest.sla

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.scripts.gaprest.ProjectPluginEntryConfiguration
import jetbrains.youtrack.scripts.gaprest.app.App
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration

@SecondarySerializer
class ProjectSla : ProjectPluginEntryConfiguration() {

    override val xdEntity: XdPluginEntryConfiguration by entityDelegate()

    /**
     * The app is wrapped again on every read from the plugin entity, so nothing is cached here.
     */
    val app: App
        get() {
            val entity = xdEntity.entry.plugin.entity
            return XodusDatabase.wrap(App::class.java, entity)
        }
}
