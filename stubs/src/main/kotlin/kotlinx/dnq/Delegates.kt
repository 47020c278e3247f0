// Stand-in of the host's property and link delegates: each reads and writes the in-memory entity under the property's name.
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.store.MemEntity
import kotlinx.dnq.store.StoreEntity
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.jvm.jvmErasure

/** Thrown when a required property or link is read before it is set; getSafe turns it into null. */
class RequiredPropertyUndefinedException(name: String) : IllegalStateException("Required property $name is undefined")

internal fun XdEntity.store(): StoreEntity = entity as StoreEntity

internal fun XdEntity.writable(): MemEntity {
    val e = entity
    if (e !is MemEntity) throw IllegalStateException("The old state of an entity can't be changed")
    return e
}

/** A plain property; `default` answers for an unset value, and a required one throws instead. */
class XdProperty<R : XdEntity, T>(private val required: Boolean, private val default: () -> T) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val value = thisRef.store().readProp(property.name)
        if (value == null && required) throw RequiredPropertyUndefinedException(property.name)
        return (value ?: default()) as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = thisRef.writable().writeProp(property.name, value)
}

fun <R : XdEntity> xdStringProp(): ReadWriteProperty<R, String?> = XdProperty(false) { null }
fun <R : XdEntity> xdRequiredStringProp(): ReadWriteProperty<R, String> = XdProperty(true) { "" }
fun <R : XdEntity> xdBlobStringProp(): ReadWriteProperty<R, String?> = XdProperty(false) { null }
fun <R : XdEntity> xdBooleanProp(): ReadWriteProperty<R, Boolean> = XdProperty(false) { false }
fun <R : XdEntity> xdIntProp(): ReadWriteProperty<R, Int> = XdProperty(false) { 0 }
fun <R : XdEntity> xdRequiredIntProp(): ReadWriteProperty<R, Int> = XdProperty(true) { 0 }
fun <R : XdEntity> xdLongProp(): ReadWriteProperty<R, Long> = XdProperty(false) { 0L }
fun <R : XdEntity> xdRequiredLongProp(): ReadWriteProperty<R, Long> = XdProperty(true) { 0L }
fun <R : XdEntity> xdNullableLongProp(): ReadWriteProperty<R, Long?> = XdProperty(false) { null }

/** Shared link logic: the link named after the property, kept in step with its opposite link when there is one. */
abstract class XdLinkBase<R : XdEntity>(
    private val oppositeName: String?,
    private val oppositeIsMany: Boolean,
    private val meta: XdModel.LinkMeta
) {
    protected fun register(thisRef: R, name: String) = registerFor(thisRef.javaClass, name)

    fun registerFor(owner: Class<*>, name: String) {
        XdModel.links.getOrPut(owner to name) { meta }
    }

    protected fun targets(thisRef: R, property: KProperty<*>): Set<MemEntity> {
        register(thisRef, property.name)
        return thisRef.store().readLinks(property.name)
    }

    fun add(owner: MemEntity, name: String, target: MemEntity) {
        if (owner.addLink(name, target) && oppositeName != null) {
            if (!oppositeIsMany) target.readLinks(oppositeName).toList().filter { it != owner }.forEach { old ->
                target.removeLink(oppositeName, old)
                old.removeLink(name, target)
            }
            target.addLink(oppositeName, owner)
        }
    }

    fun remove(owner: MemEntity, name: String, target: MemEntity) {
        if (owner.removeLink(name, target) && oppositeName != null) target.removeLink(oppositeName, owner)
    }
}

class XdToOneLink<R : XdEntity, T>(
    private val required: Boolean,
    oppositeName: String?,
    oppositeIsMany: Boolean,
    meta: XdModel.LinkMeta
) : XdLinkBase<R>(oppositeName, oppositeIsMany, meta), ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val target = targets(thisRef, property).firstOrNull()
        if (target == null && required) throw RequiredPropertyUndefinedException(property.name)
        return target?.toXd<XdEntity>() as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val owner = thisRef.writable()
        register(thisRef, property.name)
        val newTarget = (value as XdEntity?)?.let { (it.entity as StoreEntity).live }
        owner.readLinks(property.name).toList().filter { it != newTarget }.forEach { remove(owner, property.name, it) }
        if (newTarget != null) add(owner, property.name, newTarget)
    }
}

class XdToManyLink<R : XdEntity, T : XdEntity>(
    oppositeName: String?,
    oppositeIsMany: Boolean,
    meta: XdModel.LinkMeta
) : XdLinkBase<R>(oppositeName, oppositeIsMany, meta), ReadOnlyProperty<R, XdMutableQuery<T>> {
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> {
        register(thisRef, property.name)
        return XdMutableQuery(thisRef, property.name, this)
    }
}

private fun KProperty1<*, *>.isMany() = returnType.jvmErasure.isSubclassOf(XdQuery::class)

private fun meta(onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, children: Boolean = false) =
    XdModel.LinkMeta(onDelete, onTargetDelete, children)

/**
 * Unlike xodus-dnq, where dbPropertyName names the stored link, this stub ignores dbPropertyName
 * and entityType and keeps the link under the Kotlin property's name; the same holds for each
 * factory below that takes dbPropertyName.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
    onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): ReadWriteProperty<R, T?> = XdToOneLink(false, null, false, meta(onDelete, onTargetDelete))

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
    onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): ReadWriteProperty<R, T> = XdToOneLink(true, null, false, meta(onDelete, onTargetDelete))

fun <R : XdEntity, T : XdEntity> xdLink1(
    oppositeLink: KProperty1<T, R?>,
    dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
    onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): ReadWriteProperty<R, T> = XdToOneLink(true, oppositeLink.name, oppositeLink.isMany(), meta(onDelete, onTargetDelete))

fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
    onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): ReadOnlyProperty<R, XdMutableQuery<T>> = XdToManyLink(null, false, meta(onDelete, onTargetDelete))

fun <R : XdEntity, T : XdEntity> xdLink0_N(
    oppositeLink: KProperty1<T, XdMutableQuery<R>>,
    dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
    onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
): ReadOnlyProperty<R, XdMutableQuery<T>> = XdToManyLink(oppositeLink.name, true, meta(onDelete, onTargetDelete))

/** Children: deleted with the parent. */
fun <R : XdEntity, T : XdEntity> xdChildren0_N(oppositeLink: KProperty1<T, R>): ReadOnlyProperty<R, XdMutableQuery<T>> =
    XdToManyLink(oppositeLink.name, false, meta(OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, children = true))

/**
 * In xodus-dnq a 1_N children link must hold at least one child when the transaction's constraints
 * are checked; this stub builds exactly the same link as xdChildren0_N, with no such minimum.
 */
fun <R : XdEntity, T : XdEntity> xdChildren1_N(oppositeLink: KProperty1<T, R>): ReadOnlyProperty<R, XdMutableQuery<T>> =
    XdToManyLink(oppositeLink.name, false, meta(OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, children = true))

/** The parent side of a children link: deleting the parent deletes this entity. */
fun <R : XdEntity, T : XdEntity> xdParent(oppositeLink: KProperty1<T, XdMutableQuery<R>>): ReadWriteProperty<R, T> =
    XdToOneLink(true, oppositeLink.name, true, meta(OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE))
