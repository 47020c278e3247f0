// Stand-in of the host's REST app: an installed plug-in (workflow) with its name.
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class App : DatabaseEntity() {
    override val xdEntity: XdPlugin by entityDelegate()

    var name: String? by string()
}
