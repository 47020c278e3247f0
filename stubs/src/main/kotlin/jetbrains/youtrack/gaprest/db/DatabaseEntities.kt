// Stand-in of the host's REST collections over stored links: the wrappers of the linked entities, changed in the store.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.gaprest.transientEntityStore

interface DatabaseEntities<T : DatabaseEntity> : MutableCollection<T> {
    val queryEngine: QueryEngine
    val iterable: Iterable<Entity>
    val entityType: Class<out T>

    override val size: Int get() = iterable.count()
    override fun isEmpty(): Boolean = !iterable.iterator().hasNext()
    override fun contains(element: T): Boolean = element.idOrNull().let { id -> iterable.any { it.toIdString() == id } }
    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }
    override fun addAll(elements: Collection<T>): Boolean = elements.fold(false) { changed, it -> add(it) || changed }
    override fun removeAll(elements: Collection<T>): Boolean = elements.fold(false) { changed, it -> remove(it) || changed }
    override fun retainAll(elements: Collection<T>): Boolean = removeAll(filter { it !in elements })

    override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
        private val items = iterable.map { XodusDatabase.wrap(entityType, it) }.iterator()
        private var last: T? = null
        override fun hasNext() = items.hasNext()
        override fun next(): T = items.next().also { last = it }
        // Unlike java.util.Iterator, whose remove throws IllegalStateException when called twice
        // after one next, this stub never clears `last`, so a second call tries the removal again;
        // in LinkDatabaseEntities that just returns false.
        override fun remove() {
            remove(last ?: throw IllegalStateException())
        }
    }
}

/** Entities linked from `source` under `name`. */
open class LinkDatabaseEntities<P : DatabaseEntity, T : DatabaseEntity>(
    val source: P,
    val name: String,
    type: Class<out T>?
) : DatabaseEntities<T> {
    override val entityType: Class<out T> = type ?: throw IllegalArgumentException("No entity type for link $name")
    override val queryEngine: QueryEngine get() = transientEntityStore.queryEngine
    override val iterable: Iterable<Entity> get() = XodusDatabase.links(source.xdEntity, name)

    override fun add(element: T): Boolean {
        if (contains(element)) return false
        XodusDatabase.addLink(source.xdEntity, name, XodusDatabase.stored(element))
        return true
    }

    override fun remove(element: T): Boolean {
        if (!contains(element)) return false
        XodusDatabase.removeLink(source.xdEntity, name, XodusDatabase.stored(element))
        return true
    }

    override fun clear() = toList().forEach { remove(it) }
}

/** Children linked from `source` under `name`; a removed child is deleted. */
open class ChildDatabaseEntities<P : DatabaseEntity, T : DatabaseEntity>(
    source: P,
    name: String,
    val oppositeName: String,
    type: Class<out T>
) : LinkDatabaseEntities<P, T>(source, name, type) {
    override fun remove(element: T): Boolean {
        if (!contains(element)) return false
        XodusDatabase.stored(element).delete()
        return true
    }
}
