// Stand-in of the host's REST helpers: the Xd entity delegate of wrappers, the REST store provider, and an emptiness check.
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.TransientEntityStore
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

private fun <T : XdEntity> DatabaseEntity.boundXd(): T =
    (boundEntity() ?: throw IllegalStateException("${javaClass.simpleName} is not bound to a stored entity")).toXd()

/** The Xd entity a wrapper is bound to. */
class EntityDelegate<T : XdEntity> : ReadOnlyProperty<DatabaseEntity, T> {
    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): T = thisRef.boundXd()
}

/** The same, typed by the property it is used for. */
class XdEntityDelegate {
    operator fun <T : XdEntity> getValue(thisRef: DatabaseEntity, property: KProperty<*>): T = thisRef.boundXd()
}

fun <T : XdEntity> entityDelegate(): EntityDelegate<T> = EntityDelegate()

fun entityDelegate(thisRef: DatabaseEntity): XdEntityDelegate = XdEntityDelegate()

val gapStoreProvider: () -> TransientEntityStore = { transientEntityStore }

fun <T> Iterable<T>.isEmpty(): Boolean = !iterator().hasNext()
