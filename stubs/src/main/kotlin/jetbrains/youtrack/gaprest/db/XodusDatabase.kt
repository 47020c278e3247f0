// Stand-in of the host's REST-to-store bridge: wraps stored entities and reads and writes their Xd properties by name.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.start.EntityJson
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.StoreEntity
import kotlinx.dnq.toXd
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure

object XodusDatabase {
    /** A new wrapper bound to the stored entity: of the given class, or of its REST subclass made for the entity's own Xd type. */
    fun <T : DatabaseEntity> wrap(clazz: Class<out T>, entity: Entity): T {
        val restClass = runCatching { entity.toXd<XdEntity>().javaClass }.getOrNull()?.let { restClass(clazz, it) } ?: clazz
        return restClass.getDeclaredConstructor().also { it.isAccessible = true }.newInstance().also { it.bind(entity) }
    }

    private val restClasses: List<Class<out DatabaseEntity>> by lazy {
        EntityJson.entityClasses.filter { DatabaseEntity::class.java.isAssignableFrom(it) }.map { it.asSubclass(DatabaseEntity::class.java) }
    }

    /** The REST class of an Xd type: the one named as the type's entities, whose Xd entity is of that type. */
    fun restClassOf(type: XdEntityType<*>): Class<out DatabaseEntity> =
        restClasses.first { it.simpleName == type.entityType && xdClassOf(it) == type.xdClass }

    private val restClassCache = ConcurrentHashMap<Pair<Class<*>, Class<*>>, Class<*>>()

    private fun xdClassOf(c: Class<*>): Class<*>? =
        runCatching { c.kotlin.memberProperties.firstOrNull { it.name == "xdEntity" }?.returnType?.jvmErasure?.java }.getOrNull()

    /** The subclass of `clazz` whose Xd type is the most specific one the entity is of; `clazz` when there is none or several. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> restClass(clazz: Class<out T>, xdClass: Class<*>): Class<out T> = restClassCache.getOrPut(clazz to xdClass) {
        val declared = xdClassOf(clazz)
        val candidates = restClasses.filter { clazz.isAssignableFrom(it) && it != clazz }
            .mapNotNull { c -> xdClassOf(c)?.takeIf { it != declared && it.isAssignableFrom(xdClass) }?.let { c to it } }
        candidates.filter { (_, x) -> candidates.none { it.second != x && x.isAssignableFrom(it.second) } }.singleOrNull()?.first ?: clazz
    } as Class<out T>

    /** The Xd entity behind a wrapper; a detached one is looked up by its id. */
    fun stored(entity: DatabaseEntity): XdEntity = if (entity.boundEntity() != null) entity.xdEntity else entity.find().xdEntity

    @Suppress("UNCHECKED_CAST")
    private fun xdProperty(xd: XdEntity, name: String): KProperty1<XdEntity, Any?>? =
        xd::class.memberProperties.firstOrNull { it.name == name && it.visibility == KVisibility.PUBLIC } as KProperty1<XdEntity, Any?>?

    private fun source(thisRef: Any?): XdEntity? = (thisRef as? DatabaseEntity)?.takeIf { it.boundEntity() != null }?.xdEntity

    /** Whether the wrapper is bound and its Xd entity has a property of that name. */
    fun hasStored(thisRef: Any?, property: KProperty<*>): Boolean = source(thisRef)?.let { xdProperty(it, property.name) } != null

    /** Reads the Xd property of the same name; Xd entities come back wrapped in the REST property's class. */
    fun readStored(thisRef: jetbrains.gap.resource.Entity, property: KProperty<*>): Any? {
        val xd = source(thisRef)!!
        val value = xdProperty(xd, property.name)!!.get(xd)
        val type = property.returnType
        return when (value) {
            is XdEntity -> wrapAs(type.jvmErasure.java, value)
            is XdQuery<*> -> value.toList().map { wrapAs(type.arguments.first().type!!.jvmErasure.java, it) }
            else -> value
        }
    }

    private fun wrapAs(clazz: Class<*>, xd: XdEntity): Any =
        if (clazz.kotlin.isSubclassOf(DatabaseEntity::class)) wrap(clazz.asSubclass(DatabaseEntity::class.java), xd.entity) else xd

    /** Writes the Xd property of the same name; wrappers are stored as their Xd entities. */
    @Suppress("UNCHECKED_CAST")
    fun writeStored(thisRef: jetbrains.gap.resource.Entity, property: KProperty<*>, value: Any?) {
        val xd = source(thisRef)!!
        val xdProp = xdProperty(xd, property.name)!!
        when {
            xdProp.returnType.jvmErasure.isSubclassOf(XdMutableQuery::class) -> {
                val query = xdProp.get(xd) as XdMutableQuery<XdEntity>
                val targets = (value as Collection<*>).map { if (it is DatabaseEntity) stored(it) else it as XdEntity }
                query.toList().filter { it !in targets }.forEach { query.remove(it) }
                targets.filter { it !in query.toList() }.forEach { query.add(it) }
            }
            else -> (xdProp as? KMutableProperty1<XdEntity, Any?>
                ?: throw UnsupportedOperationException("${property.name} can't be changed"))
                .set(xd, if (value is DatabaseEntity) stored(value) else value)
        }
    }

    /** The stored entities linked from the Xd entity under the link name. */
    fun links(xd: XdEntity, name: String): Iterable<Entity> = (xd.entity as StoreEntity).readLinks(name)

    /** Adds a link: through the Xd link property where there is one, so its opposite follows. */
    @Suppress("UNCHECKED_CAST")
    fun addLink(xd: XdEntity, name: String, target: XdEntity) {
        when (val query = xdProperty(xd, name)?.get(xd)) {
            is XdMutableQuery<*> -> (query as XdMutableQuery<XdEntity>).add(target)
            else -> (xd.entity as StoreEntity).live.addLink(name, (target.entity as StoreEntity).live)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun removeLink(xd: XdEntity, name: String, target: XdEntity) {
        when (val query = xdProperty(xd, name)?.get(xd)) {
            is XdMutableQuery<*> -> (query as XdMutableQuery<XdEntity>).remove(target)
            else -> (xd.entity as StoreEntity).live.removeLink(name, (target.entity as StoreEntity).live)
        }
    }

    /** Sets a to-one link, through the Xd property where there is one. */
    @Suppress("UNCHECKED_CAST")
    fun setLink(xd: XdEntity, name: String, target: XdEntity?) {
        val xdProp = xdProperty(xd, name) as? KMutableProperty1<XdEntity, Any?>
        if (xdProp != null) return xdProp.set(xd, target)
        links(xd, name).toList().forEach { removeLink(xd, name, it.toXd()) }
        if (target != null) addLink(xd, name, target)
    }

    /** Makes the collection hold exactly the given values. */
    fun <T> replace(current: Collection<T>, value: Collection<T>) {
        val target = current as? MutableCollection<T> ?: throw UnsupportedOperationException("The collection can't be changed")
        target.filter { it !in value }.forEach { target.remove(it) }
        value.filter { it !in target }.forEach { target.add(it) }
    }
}
