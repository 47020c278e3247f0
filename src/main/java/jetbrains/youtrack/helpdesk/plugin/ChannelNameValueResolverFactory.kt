/*
 * Base for factories that expose a read-only "name" property to scripts. A subclass supplies
 * getName, and create wraps it in a resolver. That resolver reports the property as present only
 * when the name is non-null, lets scripts read it and rejects every write.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.impl.SimplePropertyValueResolver

abstract class ChannelNameValueResolverFactory : SpecificPropertyValueResolverFactory {
    /**
     * A null result means the entity has no name, and has() then returns false.
     */
    abstract fun getName(entity: Entity): String?

    override val propertyName: String = NAME

    /**
     * The requested propertyName is passed as both names of the resolver, and typeName comes from
     * the implemented factory interface.
     */
    override fun create(
            iterableWrapperFactory: IterableWrapperFactory,
            project: XdProject?,
            entityMetaData: EntityMetaData,
            propertyName: String
    ): PropertyValueResolver = object : SimplePropertyValueResolver(
            iterableWrapperFactory,
            propertyName,
            propertyName,
            typeName
    ) {
        override fun get(entity: Entity): Any? = getName(entity)

        override fun has(entity: Entity): Boolean = get(entity) != null

        // Reading is allowed for any user, including a null one, while writing is refused.
        override fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean = !write

        // A write is also refused here, in case a caller skips isAccessible.
        override fun set(entity: Entity, value: Any?) {
            throw IllegalAccessException("'$NAME' property is readonly")
        }
    }

    companion object {
        const val NAME = "name"
    }
}
