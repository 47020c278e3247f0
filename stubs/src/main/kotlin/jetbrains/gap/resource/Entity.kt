// Stand-in of the host's REST entity base: id, access checks, and the values sent in request JSON.
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

abstract class Entity {
    /** Values read from request JSON by property name; null while the entity is not read from a request. */
    private var sent: MutableMap<String, Any?>? = null

    open fun getId(): String = sent?.get("id") as? String ?: throw IllegalStateException("${javaClass.simpleName} has no id")

    val id: String
        @JvmName("id") get() = getId()

    abstract fun isAccessible(): Boolean

    open fun canUpdate(): Boolean = false

    /** Copies the values sent in `that` onto this entity. */
    open fun updateFrom(that: Entity) {}

    fun assertUpdateAccess() {
        if (!canUpdate()) throw ForbiddenException()
    }

    /** Whether the entity was read from request JSON (detached), as opposed to bound to live data. */
    fun isDetached(): Boolean = sent != null

    /** Whether the request JSON carried the property; matched by name. */
    fun provides(property: KProperty<*>): Boolean = sent?.containsKey(property.name) == true

    fun sentValue(name: String): Any? = sent?.get(name)

    /** Marks the entity as read from request JSON, even when no value was sent. */
    fun detach() {
        if (sent == null) sent = HashMap()
    }

    /** Records a value read from request JSON; the entity is detached from then on. */
    fun send(name: String, value: Any?) {
        (sent ?: HashMap<String, Any?>().also { sent = it })[name] = value
    }
}

/** Marks REST classes written by a secondary JSON serializer. */
@Retention(AnnotationRetention.RUNTIME)
annotation class SecondarySerializer

/** A root JAX-RS resource serving entities of type T. */
interface Resource<T : Entity>

/** Decides which users and entities are visible in a context; everything by default. */
interface SecurityContext {
    fun canAccess(target: Any?): Boolean = true
}

/** Keeps only the values the current user may see. */
val defaultSecurityFilter: (Any?, Any?) -> Boolean = { _, value -> (value as? Entity)?.isAccessible() ?: true }

/** The `$type` name of a REST class in JSON. */
fun getTypeId(clazz: Class<*>): String = clazz.simpleName

/** Copies the property from `that` when the request sent it. */
fun <R : Entity, T> R.apply(that: Entity, property: KMutableProperty1<R, T>) = apply(this, that, property)

@Suppress("UNCHECKED_CAST")
@JvmName("applyTo")
fun <R : Entity, T> apply(target: R, that: Entity, property: KMutableProperty1<R, T>) {
    if (that.provides(property)) property.set(target, property.get(that as R))
}

/** Replaces the collection with `map(that)` when the request sent it. */
fun <R : Entity, T> R.applyCollection(that: R, property: KMutableProperty1<R, Collection<T>>, map: (R) -> Collection<T>) {
    if (that.provides(property)) property.set(this, map(that))
}
