// Stand-in of the host's REST finders and savers: resolve sent wrappers to stored entities, and store new ones.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.ParentDelegate
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.store.MemEntityId
import kotlinx.dnq.store.MemoryStore
import javax.ws.rs.NotFoundException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure

/** The stored entity the wrapper names by its id, wrapped in the wrapper's class. */
fun <T : DatabaseEntity> T.find(): T {
    if (boundEntity() != null) return this
    val parts = (if (provides(Entity::id)) id else throw NotFoundException("No id given")).split("-")
    val entity = parts.takeIf { it.size == 2 }?.let { (type, local) ->
        MemoryStore.find(MemEntityId(type.toIntOrNull() ?: -1, local.toLongOrNull() ?: -1))
    } ?: throw NotFoundException("$id not found")
    return XodusDatabase.wrap(javaClass, entity)
}

/** Like find, and the current user must be allowed to see the entity. */
fun <T : DatabaseEntity> T.findSecured(): T = find().also { if (!it.isAccessible()) throw NotFoundException("$id not found") }

/** The same; X names the Xd class of the entity. */
fun <T : DatabaseEntity, X : XdEntity> T.findSecured(xdType: XdEntityType<X>? = null): T = findSecured()

/** Stores a detached wrapper as a new entity of its Xd type, with the sent values and sent parent; a bound one stays as it is. */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> T.save(): T = if (boundEntity() != null) this else create { created ->
    this::class.memberProperties.filterIsInstance<KMutableProperty1<T, DatabaseEntity?>>()
        .filter { provides(it) && it.apply { isAccessible = true }.getDelegate(this) is ParentDelegate<*, *> }
        .forEach { it.set(created, it.get(this)?.find()) }
}

/** Stores a detached wrapper as a new child of `parent`. */
fun <T : DatabaseEntity, P : DatabaseEntity> T.saveChild(parent: P, property: KMutableProperty1<T, P?>): T =
    create { property.set(it, parent) }

@Suppress("UNCHECKED_CAST")
private fun <T : DatabaseEntity> T.create(init: (T) -> Unit): T {
    val xdClass = this::class.memberProperties.first { it.name == "xdEntity" }.returnType.jvmErasure
    val type = xdClass.companionObjectInstance as? XdNaturalEntityType<*>
        ?: throw IllegalStateException("${xdClass.simpleName} entities can't be created")
    return XodusDatabase.wrap(javaClass, type.new().entity).also {
        init(it)
        it.updateFrom(this)
    }
}

/** Sets the link to the stored entity the request named, when it sent the property. */
@Suppress("UNCHECKED_CAST")
fun <R : DatabaseEntity, T : DatabaseEntity> R.applyLink(that: Entity, property: KMutableProperty1<R, T?>) {
    if (that.provides(property)) property.set(this, property.get(that as R)?.find())
}

/** Updates the children the request sent by id, adds those without one, and deletes the rest. */
@Suppress("UNCHECKED_CAST")
fun <R : DatabaseEntity, T : DatabaseEntity> R.applyChildren(
    that: Entity,
    property: KMutableProperty1<R, Collection<T>>,
    parent: KMutableProperty1<T, R?>
) {
    if (!that.provides(property)) return
    val current = property.get(this).associateBy { it.id }.toMutableMap()
    property.get(that as R).forEach { child ->
        val existing = if (child.provides(Entity::id)) current.remove(child.id) else null
        if (existing != null) existing.updateFrom(child) else child.saveChild(this, parent)
    }
    current.values.forEach { it.delete() }
}
