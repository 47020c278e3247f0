/*
 * Presents a stored plugin entry as a pluggable object tagged with the type alias "sla".
 */
package jetbrains.youtrack.helpdesk.gaprest.sla

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.gaprest.PluggableObject

@SecondarySerializer
class SlaPluggableObject : PluggableObject() {

    override val typeAlias: String = "sla"

    override val xdEntity: XdPluginEntry by entityDelegate()
}
