// Stand-in of the host's REST link delegates: children, parents and plain links of wrappers, kept in the store's links of the same name.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.BoundDelegate
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.store.MemoryStore
import kotlinx.dnq.store.StoreEntity
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.jvmErasure

/** A to-many link made by `factory`; setting it makes the collection hold the given values. */
private class CollectionDelegate<R, T>(private val factory: (R, String) -> Collection<T>) : BoundDelegate<R, Collection<T>>(emptyList()) {
    override fun read(thisRef: R, property: KProperty<*>) = factory(thisRef, property.name)
    override fun write(thisRef: R, property: KProperty<*>, value: Collection<T>) = XodusDatabase.replace(read(thisRef, property), value)
}

@Suppress("UNCHECKED_CAST")
private fun <T> receiverClass(property: KProperty1<T, *>): Class<T> = property.parameters.first().type.jvmErasure.java as Class<T>

fun <P : DatabaseEntity, C : DatabaseEntity> child_many(clazz: Class<C>, parent: KMutableProperty1<C, P?>): PropertyDelegate<P, Collection<C>> =
    CollectionDelegate { source, name -> ChildDatabaseEntities(source, name, parent.name, clazz) }

fun <P : DatabaseEntity, C : DatabaseEntity> child_many(parent: KMutableProperty1<C, P?>): PropertyDelegate<P, Collection<C>> =
    child_many(receiverClass(parent), parent)

fun <P : DatabaseEntity, C : DatabaseEntity> child_collection(
    clazz: Class<C>,
    oppositeName: String,
    factory: (P, String, String, Class<out C>) -> ChildDatabaseEntities<P, C>
): PropertyDelegate<P, Collection<C>> = CollectionDelegate { source, name -> factory(source, name, oppositeName, clazz) }

fun <P : DatabaseEntity, T : DatabaseEntity> directed_collection(
    clazz: Class<T>,
    factory: (P, String, Class<out T>?) -> LinkDatabaseEntities<P, T>
): PropertyDelegate<P, Collection<T>> = CollectionDelegate { source, name -> factory(source, name, clazz) }

/** A to-one link under the property's name. */
fun <R : DatabaseEntity, T : DatabaseEntity> directed(clazz: Class<T>): PropertyDelegate<R, T?> = object : BoundDelegate<R, T?>(null) {
    override fun read(thisRef: R, property: KProperty<*>): T? =
        XodusDatabase.links(thisRef.xdEntity, property.name).firstOrNull()?.let { XodusDatabase.wrap(clazz, it) }

    override fun write(thisRef: R, property: KProperty<*>, value: T?) =
        XodusDatabase.setLink(thisRef.xdEntity, property.name, value?.let { XodusDatabase.stored(it) })
}

/** The parent whose collection `children` holds this entity; setting it moves the entity there. */
fun <P : DatabaseEntity, C : DatabaseEntity> parent_many_wrapper(clazz: Class<P>, children: KProperty1<P, Collection<C>>): PropertyDelegate<C, P?> =
    ParentDelegate(clazz, children)

/** The delegate of a parent link; a new entity stored from a request takes the parent it was sent with (see `save`). */
class ParentDelegate<P : DatabaseEntity, C : DatabaseEntity>(private val clazz: Class<P>, private val children: KProperty1<P, Collection<C>>) :
    BoundDelegate<C, P?>(null) {
    override fun read(thisRef: C, property: KProperty<*>): P? {
        val child = (thisRef.xdEntity.entity as StoreEntity).live
        return MemoryStore.all().firstOrNull { child in it.readLinks(children.name) }?.let { XodusDatabase.wrap(clazz, it) }
    }

    override fun write(thisRef: C, property: KProperty<*>, value: P?) {
        val xd = XodusDatabase.stored(value ?: throw IllegalArgumentException("${property.name} can't be cleared"))
        XodusDatabase.addLink(xd, children.name, thisRef.xdEntity)
    }
}

fun <P : DatabaseEntity, C : DatabaseEntity> parent_many(children: KProperty1<P, Collection<C>>): PropertyDelegate<C, P?> =
    parent_many_wrapper(receiverClass(children), children)
