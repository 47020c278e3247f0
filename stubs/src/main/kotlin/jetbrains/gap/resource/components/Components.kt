// Stand-in of the host's REST sub-resource contracts: factories that serve an entity's property, and sequence resources.
package jetbrains.gap.resource.components

import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/** Serves a writable property of `parent` as a sub-resource. */
interface ResourceFactory<R, T> {
    fun getSubResourceForEntity(parent: R, property: KMutableProperty1<R, T>, meta: MetaData<R, T>): Any
}

/** Serves a read-only property of `parent`, keeping the values `filter` accepts. */
interface ReadOnlyResourceFactory<R, T> {
    fun getSubResourceForEntity(parent: R, property: KProperty1<R, T>, filter: ((R, Any?) -> Boolean)?): Any
}

interface SequenceGetter<T> {
    fun getAll(): Sequence<T>
    fun getElementResource(element: T): Any
}

/** A sequence resource whose whole content can be replaced. */
interface SequenceReplacer<T> {
    fun doSet(newValue: List<T>): Sequence<T>
    fun assertReplaceAccess()
}
