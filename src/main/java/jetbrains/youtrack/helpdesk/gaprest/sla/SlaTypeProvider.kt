/*
 * A Spring component that declares SlaRule as its pluggable model class and wraps each plugin
 * entry it is given as an SlaPluggableObject over the same entity.
 */
package jetbrains.youtrack.helpdesk.gaprest.sla

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.helpdesk.sla.SlaRule
import jetbrains.youtrack.scripts.gaprest.PluggableObject
import jetbrains.youtrack.scripts.gaprest.PluggableObjectsTypeProvider
import org.springframework.stereotype.Component
import kotlin.reflect.KClass

@Component
class SlaTypeProvider : PluggableObjectsTypeProvider {
    override val pluggableObjectModelClass: KClass<SlaRule> = SlaRule::class

    /**
     * A fresh wrapper is made on every call, and nothing is cached.
     */
    override fun doWrap(pluginEntry: XdPluginEntry): PluggableObject {
        return XodusDatabase.wrap(SlaPluggableObject::class.java, pluginEntry.entity)
    }
}
