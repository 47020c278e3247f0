// Stand-in of the host's REST property delegates: detached entities answer the sent values, bound ones their stored data.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** An entity whose properties are delegates; T is the entity class itself. */
abstract class DelegateProvider<T> : Entity() {
    /** Runs a batch of property changes in one transaction. */
    fun processChanges(block: () -> Unit) = transactional(block)
}

open class PropertyMetaData(val name: String? = null, val type: Class<*>? = null)

class LinkMetaData : PropertyMetaData()

/** What a resource factory learns about the property it serves. */
class MetaData<R, T>(val property: KProperty1<R, T>, val delegate: PropertyDelegate<R, T>)

/** A REST property; `resource` and `filter` tell the HTTP layer how to serve it as a sub-resource. */
abstract class PropertyDelegate<R, T>(val metaData: PropertyMetaData = PropertyMetaData()) : ReadWriteProperty<R, T> {
    var resourceFactory: Any? = null
        private set
    var filter: ((Nothing, Any?) -> Boolean)? = null
        private set

    fun resource(factory: Any): PropertyDelegate<R, T> = also { resourceFactory = factory }

    fun filter(filter: (Nothing, Any?) -> Boolean): PropertyDelegate<R, T> = also { this.filter = filter }
}

/** Answers the sent value on a detached entity, and `read`/`write` otherwise. */
abstract class BoundDelegate<R, T>(private val default: T, metaData: PropertyMetaData = PropertyMetaData()) : PropertyDelegate<R, T>(metaData) {
    abstract fun read(thisRef: R, property: KProperty<*>): T
    abstract fun write(thisRef: R, property: KProperty<*>, value: T)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val entity = thisRef as Entity
        if (!entity.isDetached()) return read(thisRef, property)
        if (entity.provides(property)) return entity.sentValue(property.name) as T
        // An unsent list reads as empty, as the host's reader leaves it.
        val list = ((property.returnType.classifier as? KClass<*>)?.java)?.let { Collection::class.java.isAssignableFrom(it) } == true
        return if (default == null && list) emptyList<Any>() as T else default
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val entity = thisRef as Entity
        if (entity.isDetached()) entity.send(property.name, value) else write(thisRef, property, value)
    }
}

/** The bound Xd entity's property of the same name; kept in the delegate when there is none. */
class StoredDelegate<R, T>(default: T) : BoundDelegate<R, T>(default) {
    private var local: T = default

    @Suppress("UNCHECKED_CAST")
    override fun read(thisRef: R, property: KProperty<*>): T =
        if (XodusDatabase.hasStored(thisRef, property)) XodusDatabase.readStored(thisRef as Entity, property) as T else local

    override fun write(thisRef: R, property: KProperty<*>, value: T) {
        if (XodusDatabase.hasStored(thisRef, property)) XodusDatabase.writeStored(thisRef as Entity, property, value) else local = value
    }
}

/** A value computed from the live entity; it can't be set. */
class ComputedDelegate<R, T>(private val getter: () -> T) : BoundDelegate<R, T?>(null) {
    override fun read(thisRef: R, property: KProperty<*>): T = getter()
    override fun write(thisRef: R, property: KProperty<*>, value: T?) =
        throw UnsupportedOperationException("${property.name} is read-only")
}

/** Wraps a delegate of the caller so that detached entities answer their sent values. */
class CustomDelegate<R, T>(private val target: PropertyDelegate<R, T>) : BoundDelegate<R, T?>(null, target.metaData) {
    override fun read(thisRef: R, property: KProperty<*>): T = target.getValue(thisRef, property)
    @Suppress("UNCHECKED_CAST")
    override fun write(thisRef: R, property: KProperty<*>, value: T?) = target.setValue(thisRef, property, value as T)
}

/** A to-many link computed by `getter`; setting it changes the collection in place. */
open class OneWayDelegateImpl<R, T>(
    private val getter: (R, String, Class<out T>?) -> Collection<T>,
    private val clazz: Class<out T>,
    metaData: LinkMetaData
) : PropertyDelegate<R, Collection<T>>(metaData) {
    override fun getValue(thisRef: R, property: KProperty<*>): Collection<T> = getter(thisRef, property.name, clazz)

    override fun setValue(thisRef: R, property: KProperty<*>, value: Collection<T>) =
        XodusDatabase.replace(getValue(thisRef, property), value)
}

fun boolean(thisRef: Entity? = null): PropertyDelegate<Entity, Boolean> = StoredDelegate(false)
fun integer(thisRef: Entity? = null): PropertyDelegate<Entity, Int> = StoredDelegate(0)
fun long(thisRef: Entity? = null): PropertyDelegate<Entity, Long> = StoredDelegate(0L)
fun string(thisRef: Entity? = null): PropertyDelegate<Entity, String?> = StoredDelegate(null)
fun text(thisRef: Entity? = null): PropertyDelegate<Entity, String?> = StoredDelegate(null)

@Suppress("UNCHECKED_CAST")
fun <R, T> delegate(): PropertyDelegate<R, T> = StoredDelegate<R, T?>(null) as PropertyDelegate<R, T>

@Suppress("UNCHECKED_CAST")
fun <R, T> delegate(factory: () -> PropertyDelegate<R, T>): PropertyDelegate<R, T> = CustomDelegate(factory()) as PropertyDelegate<R, T>

fun <R, T> nullableDelegate(): PropertyDelegate<R, T?> = StoredDelegate(null)

fun <R, T> nullableDelegate(factory: () -> PropertyDelegate<R, T?>): PropertyDelegate<R, T?> = CustomDelegate(factory())

fun <R, T> nullableDelegate(thisRef: R, factory: () -> PropertyDelegate<R, T?>): PropertyDelegate<R, T?> = CustomDelegate(factory())

@Suppress("UNCHECKED_CAST")
fun <T> readOnlyDelegate(getter: () -> T): PropertyDelegate<Any?, T> = ComputedDelegate<Any?, T>(getter) as PropertyDelegate<Any?, T>

/** Like readOnlyDelegate; the value is a sub-entity that is updated in place. */
fun <T> editableDelegate(getter: () -> T): PropertyDelegate<Any?, T> = readOnlyDelegate(getter)
