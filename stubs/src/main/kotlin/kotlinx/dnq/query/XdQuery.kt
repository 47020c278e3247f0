// Stand-in of the host's entity queries: lazy sequences over the in-memory store, read afresh on each iteration.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdToManyLink
import kotlinx.dnq.XdModel
import kotlinx.dnq.store.StoreEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.writable
import kotlin.reflect.KProperty1
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.jvm.jvmErasure

open class XdQuery<out T : XdEntity>(private val source: () -> Sequence<T>) {
    open fun sequence(): Sequence<T> = source()
    /**
     * The condition runs as a predicate on each entity in memory, whereas Xodus-DNQ turns a node
     * into a database query.
     */
    fun query(node: NodeBase): XdQuery<T> = XdQuery { sequence().filter { node.test(it) } }
    operator fun plus(other: XdQuery<@UnsafeVariance T>): XdQuery<T> = XdQuery { (sequence() + other.sequence()).distinct() }
    /**
     * Built as a list of the entities present when it is read, not as a lazy Xodus EntityIterable.
     */
    val entityIterable: Iterable<Entity> get() = sequence().map { it.entity }.toList()
}

/** A to-many link of one entity; changes go to the store at once. */
class XdMutableQuery<T : XdEntity>(
    private val owner: XdEntity,
    private val linkName: String,
    private val link: XdToManyLink<*, T>
) : XdQuery<T>({ owner.store().readLinks(linkName).asSequence().map { it.toXd<T>() } }) {
    fun add(entity: T) = link.add(owner.writable(), linkName, (entity.entity as StoreEntity).live)
    fun remove(entity: T) = link.remove(owner.writable(), linkName, (entity.entity as StoreEntity).live)
    fun clear() = sequence().toList().forEach { remove(it) }
    operator fun plusAssign(entity: T) = add(entity)
}

private fun XdEntity.store() = entity as StoreEntity

/** A query condition, evaluated on each entity. */
class NodeBase(val test: (XdEntity) -> Boolean)

/** A condition on the property; entities of other classes than the property's never match. */
@Suppress("UNCHECKED_CAST")
private fun <R> KProperty1<R, *>.node(test: (R) -> Boolean): NodeBase {
    val owner = (instanceParameter ?: extensionReceiverParameter)?.type?.jvmErasure?.java ?: Any::class.java
    return NodeBase { owner.isInstance(it) && test(it as R) }
}

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T?): NodeBase = node { get(it) == value }
infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T?): NodeBase = node { get(it) != value }
infix fun NodeBase.and(other: NodeBase): NodeBase = NodeBase { test(it) && other.test(it) }
fun and(vararg nodes: NodeBase): NodeBase = NodeBase { e -> nodes.all { it.test(e) } }

/** The linked entity matches the condition. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.matches(node: NodeBase): NodeBase =
    node { r -> get(r)?.let { node.test(it) } ?: false }

infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.contains(entity: T): NodeBase =
    node { entity in get(it) }

fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.isEmpty(): NodeBase = node { get(it).isEmpty }

/** What `filter {}` offers its clause, which runs on each entity. */
object FilteringContext {
    infix fun <T> T.eq(value: T?): Boolean = this == value
    infix fun <T> T.isIn(values: Iterable<T>): Boolean = this in values
    fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = sequence().none()
    infix fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && sequence().any { it == entity }
}

/**
 * The clause runs as plain Kotlin on every entity, so any code in it works here. Xodus-DNQ instead
 * records the clause once against a mock entity and translates it into a database query, accepting
 * only operators it can translate.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
    XdQuery { sequence().filter { FilteringContext.clause(it) } }
fun <T : XdEntity> query(type: XdEntityType<T>, node: NodeBase): XdQuery<T> = type.query(node)
fun <T : XdEntity> emptyQuery(type: XdEntityType<T>): XdQuery<T> = type.emptyQuery()
fun <T : XdEntity> queryOf(type: XdEntityType<T>, vararg entities: T): XdQuery<T> = XdQuery { entities.asSequence() }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = sequence()
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = sequence().toList()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = sequence().toList()
fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = sequence().toSet()
fun <T : XdEntity> XdQuery<T>.toMutableSet(): MutableSet<T> = sequence().toMutableSet()
fun <T : XdEntity> XdQuery<T>.first(): T = sequence().first()
fun <T : XdEntity> XdQuery<T>.first(node: NodeBase): T = query(node).first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = sequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()
fun <T : XdEntity> XdQuery<T>.size(): Int = sequence().count()
val <T : XdEntity> XdQuery<T>.isEmpty: Boolean @JvmName("isEmptyProperty") get() = sequence().none()
val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean @JvmName("isNotEmptyProperty") get() = sequence().any()
fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = isEmpty
fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = isNotEmpty
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && sequence().any { it == entity }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(mapping: (S) -> T?): XdQuery<T> =
    XdQuery { sequence().mapNotNull(mapping).distinct() }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(mapping: (S) -> XdQuery<T>): XdQuery<T> =
    XdQuery { sequence().flatMap { mapping(it).sequence() }.distinct() }

infix fun <T : XdEntity> XdQuery<T>.union(other: XdQuery<T>): XdQuery<T> = XdQuery { (sequence() + other.sequence()).distinct() }
infix fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> =
    XdQuery { val others = other.sequence().toSet(); sequence().filter { it in others }.distinct() }
infix fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> = XdQuery { sequence().filter { it != entity } }
infix fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>): XdQuery<T> =
    XdQuery { val others = other.sequence().toSet(); sequence().filter { it !in others } }
fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = XdQuery { sequence().drop(n) }
fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = XdQuery { sequence().take(n) }

/**
 * The sorting happens in memory on each iteration, not by the database.
 */
fun <T : XdEntity, V : Comparable<*>> XdQuery<T>.sortedBy(property: KProperty1<T, V?>, asc: Boolean = true): XdQuery<T> = XdQuery {
    @Suppress("UNCHECKED_CAST")
    val comparator = compareBy<T> { property.get(it) as Comparable<Any>? }
    sequence().sortedWith(if (asc) comparator else comparator.reversed())
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity, S : XdEntity> XdQuery<T>.filterIsInstance(type: XdEntityType<S>): XdQuery<S> =
    XdQuery { sequence().filter { XdModel.isOfType(it.entity.type, type) }.map { it as S } }

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Sequence<T>) = entities.toList().forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.toList().forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: XdQuery<T>) = addAll(entities.sequence())
fun <T : XdEntity> XdMutableQuery<T>.removeAll(entities: Iterable<T>) = entities.toList().forEach { remove(it) }
