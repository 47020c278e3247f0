// Stand-in of the host's script wrappers: how scripts read and write a named property of an entity.
package jetbrains.youtrack.api.scripts.wrappers

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.core.persistent.issue.XdProject

/** Wraps entity collections for scripts. */
interface IterableWrapperFactory

interface PropertyValueResolver {
    fun get(entity: Entity): Any?
    fun has(entity: Entity): Boolean
    fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean
    fun set(entity: Entity, value: Any?)
}

/** Gives the resolver of one property (`propertyName`) of the entities of one type (`typeName`). */
interface SpecificPropertyValueResolverFactory {
    val propertyName: String
    val typeName: String
    fun create(iterableWrapperFactory: IterableWrapperFactory, project: XdProject?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver
}
