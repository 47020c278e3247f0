// Stand-in of the host's plain property resolver: reads and writes the stored property of an entity.
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import kotlinx.dnq.store.StoreEntity

abstract class SimplePropertyValueResolver(
    val iterableWrapperFactory: IterableWrapperFactory,
    val propertyName: String,
    val dbPropertyName: String,
    val typeName: String
) : PropertyValueResolver {
    override fun get(entity: Entity): Any? = (entity as StoreEntity).readProp(dbPropertyName)
    override fun has(entity: Entity): Boolean = get(entity) != null
    override fun set(entity: Entity, value: Any?) = (entity as StoreEntity).live.writeProp(dbPropertyName, value)
}
