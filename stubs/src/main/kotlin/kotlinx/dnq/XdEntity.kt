// Stand-in of the host's entity mapping: Xd entities and entity types over the in-memory store.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.query.NodeBase
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.store.MemEntity
import kotlinx.dnq.store.MemEntityId
import kotlinx.dnq.store.MemoryStore
import kotlinx.dnq.store.StoreEntity
import kotlinx.dnq.store.container.StoreContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.getExtensionDelegate
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure

/**
 * Xd entities and their types live here in an in-memory store, unlike xodus-dnq, which keeps them
 * in a persistent Xodus database: each natural entity type registers itself by name when it is
 * built, every query scans all stored entities, and a delete follows links using the policies
 * registered for each link.
 */
abstract class XdEntity(open val entity: Entity) {
    val xdId: String get() = entity.toIdString()
    val entityId: EntityId get() = entity.id
    val isNew: Boolean get() = (entity as? StoreEntity)?.isNew ?: false
    val isRemoved: Boolean get() = (entity as? StoreEntity)?.isRemoved ?: false

    /** Deletes the entity, applying the delete policies of its links. */
    open fun delete() = XdModel.delete(this)

    /** Called at flush for new and changed entities, before the listeners. */
    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity.id == entity.id
    override fun hashCode() = entity.id.hashCode()
    override fun toString() = "${javaClass.simpleName}[${entity.id}]"
}

interface XdModelPlugin {
    fun getTypeExtensions(): List<KProperty1<out XdEntity, *>>
}

abstract class XdEntityType<out T : XdEntity> {
    abstract val entityType: String

    /** The Xd class of the entities: the class that declares this companion. */
    @Suppress("UNCHECKED_CAST")
    open val xdClass: Class<out T>
        get() = javaClass.enclosingClass as Class<out T>

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T {
        val type = XdModel.types[entity.type] ?: this
        return type.xdClass.getConstructor(Entity::class.java).newInstance(entity) as T
    }

    fun all(): XdQuery<T> = XdQuery {
        MemoryStore.all().filter { XdModel.isOfType(it.type, this) }.map { wrap(it) }
    }

    fun query(node: NodeBase): XdQuery<T> = all().query(node)

    fun filter(clause: kotlinx.dnq.query.FilteringContext.(T) -> Boolean): XdQuery<T> = all().filter(clause)

    fun emptyQuery(): XdQuery<T> = XdQuery { emptySequence() }

    fun tryFindById(id: String): T? {
        val parts = id.split("-")
        if (parts.size != 2) return null
        val entity = MemoryStore.find(MemEntityId(parts[0].toIntOrNull() ?: return null, parts[1].toLongOrNull() ?: return null))
            ?: return null
        return if (XdModel.isOfType(entity.type, this)) wrap(entity) else null
    }
}

/** Entity types whose instances are created with `new {}`. */
abstract class XdNaturalEntityType<T : XdEntity>(entityType: String? = null, val storeContainer: StoreContainer? = null) : XdEntityType<T>() {
    override val entityType: String = entityType ?: javaClass.enclosingClass.simpleName.removePrefix("Xd")

    init {
        XdModel.register(this)
    }

    open fun new(init: T.() -> Unit = {}): T {
        val entity = MemoryStore.newEntity(entityType)
        return wrap(entity).apply(init)
    }
}

fun <T : XdEntity> Entity.toXd(): T {
    val type = XdModel.types[type] ?: throw IllegalStateException("Unknown entity type $type")
    @Suppress("UNCHECKED_CAST")
    return type.wrap(this) as T
}

/** The registry of entity types and link metadata, and the delete policies. */
object XdModel {
    val types = HashMap<String, XdEntityType<*>>()
    internal val links = HashMap<Pair<Class<*>, String>, LinkMeta>()

    class LinkMeta(val onDelete: kotlinx.dnq.link.OnDeletePolicy, val onTargetDelete: kotlinx.dnq.link.OnDeletePolicy, val children: Boolean)

    /** Declares a link written as an extension property, so its delete policies hold from the start. */
    fun registerExtension(property: KProperty1<out XdEntity, *>) {
        property.isAccessible = true
        val owner = property.extensionReceiverParameter?.type?.jvmErasure?.java ?: return
        (property.getExtensionDelegate() as? XdLinkBase<*>)?.registerFor(owner, property.name)
    }

    fun register(type: XdEntityType<*>) {
        types[type.entityType] = type
    }

    fun isOfType(typeName: String, type: XdEntityType<*>): Boolean {
        val actual = types[typeName] ?: return false
        return type.xdClass.isAssignableFrom(actual.xdClass)
    }

    private fun meta(entity: MemEntity, link: String): LinkMeta? {
        var c: Class<*>? = types[entity.type]?.xdClass
        while (c != null) {
            links[c to link]?.let { return it }
            c = c.superclass
        }
        return null
    }

    fun delete(xd: XdEntity) {
        val entity = (xd.entity as StoreEntity).live
        if (entity.isRemoved) return
        MemoryStore.markRemoved(entity)
        for ((name, targets) in entity.links.toList()) {
            val meta = meta(entity, name)
            for (target in targets.toList()) {
                if (meta != null && (meta.children || meta.onDelete == kotlinx.dnq.link.OnDeletePolicy.CASCADE)) {
                    target.toXd<XdEntity>().delete()
                }
            }
        }
        for (other in MemoryStore.all().toList()) {
            for ((name, targets) in other.links.toList()) {
                if (entity !in targets) continue
                val meta = meta(other, name)
                if (meta != null && meta.onTargetDelete == kotlinx.dnq.link.OnDeletePolicy.CASCADE) {
                    other.toXd<XdEntity>().delete()
                } else {
                    other.removeLink(name, entity)
                }
            }
        }
    }
}
