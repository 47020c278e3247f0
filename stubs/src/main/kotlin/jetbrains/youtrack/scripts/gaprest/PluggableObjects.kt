// Stand-in of the host's REST script objects: app entries, their configurations in projects, and the apps.
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.pluggableObject
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlin.reflect.KClass

/** An app entry (a rule) as the kind of object its script defines. */
abstract class PluggableObject : DatabaseEntity() {
    override val xdEntity: XdPluginEntry by entityDelegate()

    abstract val typeAlias: String
}

/** Wraps the entries whose script object is of the model class. */
interface PluggableObjectsTypeProvider {
    val pluggableObjectModelClass: KClass<*>
    fun doWrap(pluginEntry: XdPluginEntry): PluggableObject
}

/** An entry of an app attached to a project. */
open class ProjectPluginEntryConfiguration : DatabaseEntity() {
    override val xdEntity: XdPluginEntryConfiguration by entityDelegate()

    /** The entry, wrapped by the type provider of its script object's kind. */
    val pluggableObject: PluggableObject by readOnlyDelegate {
        val entry = xdEntity.entry
        val model = entry.pluggableObject
        ServiceLocator.context.getBeansOfType(PluggableObjectsTypeProvider::class.java).values
            .firstOrNull { it.pluggableObjectModelClass.isInstance(model) }?.doWrap(entry)
            ?: throw IllegalStateException("No type provider for entry ${entry.fullName}")
    }
}
