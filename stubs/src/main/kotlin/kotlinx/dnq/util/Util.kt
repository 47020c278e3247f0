// Stand-in of the host's entity utilities: change tracking against the values at the last flush.
package kotlinx.dnq.util

import kotlinx.dnq.RequiredPropertyUndefinedException
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.store.MemEntity
import kotlinx.dnq.store.MemoryStore
import kotlinx.dnq.store.OldEntity
import kotlinx.dnq.store.StoreEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

private fun XdEntity.live(): MemEntity = (entity as StoreEntity).live

/** The links of the property as they were at the last flush, and as they are now. */
private fun XdEntity.linksBeforeAndNow(name: String): Pair<Set<MemEntity>, Set<MemEntity>> {
    val live = live()
    val before = when (val e = entity) {
        is OldEntity -> e.snapshot.links[name]
        else -> if (live.isNew) emptySet() else MemoryStore.original(live)?.links?.get(name)
    } ?: if (entity is OldEntity || live.isNew) emptySet() else live.readLinks(name)
    return before to live.readLinks(name)
}

infix fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean {
    val e = entity
    if (e is OldEntity) {
        val live = e.live
        return e.snapshot.props[property.name] != live.readProp(property.name) ||
            (e.snapshot.links[property.name] ?: emptySet()) != live.readLinks(property.name)
    }
    return MemoryStore.hasChanges(live(), property.name)
}

fun <R : XdEntity, T : XdEntity> R.getAddedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> {
    val (before, now) = linksBeforeAndNow(property.name)
    return XdQuery { (now - before).asSequence().map { it.toXd<T>() } }
}

fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> {
    val (before, now) = linksBeforeAndNow(property.name)
    return XdQuery { (before - now).asSequence().map { it.toXd<T>() } }
}

/** Reads the property, answering null where a required value is not set. */
fun <R : XdEntity, T> R.getSafe(property: KProperty1<R, T>): T? = try {
    property.get(this)
} catch (e: RequiredPropertyUndefinedException) {
    null
}

fun <R : XdEntity> KProperty1<R, *>.getDBName(): String = name
