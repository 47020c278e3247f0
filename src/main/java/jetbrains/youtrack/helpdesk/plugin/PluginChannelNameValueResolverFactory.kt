/*
 * Registers a Spring component that resolves channel names for plugin channel entities, keyed by
 * their entity type.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.scripts.persistent.XdPluginChannel

import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
class PluginChannelNameValueResolverFactory : ChannelNameValueResolverFactory() {
    override val typeName: String = XdPluginChannel.entityType

    /**
     * Wraps the raw store entity as a typed plugin channel before reading its name.
     */
    override fun getName(entity: jetbrains.exodus.entitystore.Entity): String = entity.toXd<XdPluginChannel>().name
}
