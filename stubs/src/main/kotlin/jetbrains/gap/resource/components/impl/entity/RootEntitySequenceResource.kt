// Stand-in of the host's root entity collection resource: list, add, delete.
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import kotlin.reflect.KClass

interface RootEntitySequenceResource<T : Entity> {
    fun getBaseType(): KClass<out T>
    fun getAll(): Sequence<T>
    fun doApply(entity: T): T
    fun doDelete(entity: T)
    fun assertUpdateAccess()
}
