// Stand-in of the host's database: entities in memory, one transaction at a time, with snapshots for old values and rollback.
package kotlinx.dnq.store

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import java.util.concurrent.locks.ReentrantLock

data class MemEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun compareTo(other: EntityId): Int =
        compareValuesBy(this, other, { it.typeId }, { it.localId })

    override fun toString() = "$typeId-$localId"
}

class Snapshot(val props: Map<String, Any?>, val links: Map<String, Set<MemEntity>>, val removed: Boolean)

/** Read access shared by live entities and their pre-transaction views. */
interface StoreEntity : TransientEntity {
    val live: MemEntity
    fun readProp(name: String): Any?
    fun readLinks(name: String): Set<MemEntity>
}

class MemEntity(override val type: String, override val id: EntityId) : StoreEntity {
    internal val props = HashMap<String, Any?>()
    internal val links = HashMap<String, LinkedHashSet<MemEntity>>()
    internal var removed = false
    override val live: MemEntity get() = this
    override val isNew: Boolean get() = MemoryStore.sessionOrNull()?.created?.contains(this) == true
    override val isRemoved: Boolean get() = removed
    override fun toIdString() = id.toString()
    override fun readProp(name: String): Any? = props[name]
    override fun readLinks(name: String): Set<MemEntity> = links[name] ?: emptySet()

    fun writeProp(name: String, value: Any?) {
        MemoryStore.touch(this)
        if (value == null) props.remove(name) else props[name] = value
    }

    fun addLink(name: String, target: MemEntity): Boolean {
        MemoryStore.touch(this)
        return links.getOrPut(name) { LinkedHashSet() }.add(target)
    }

    fun removeLink(name: String, target: MemEntity): Boolean {
        MemoryStore.touch(this)
        return links[name]?.remove(target) ?: false
    }

    fun snapshot() = Snapshot(HashMap(props), links.mapValues { LinkedHashSet(it.value) }, removed)

    internal fun restore(s: Snapshot) {
        props.clear(); props.putAll(s.props)
        links.clear(); s.links.forEach { (k, v) -> links[k] = LinkedHashSet(v) }
        removed = s.removed
    }

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/** The entity as it was at the start of the transaction (or the last flush); it cannot be changed. */
class OldEntity(override val live: MemEntity, val snapshot: Snapshot) : StoreEntity {
    override val type get() = live.type
    override val id get() = live.id
    override val isNew get() = false
    override val isRemoved get() = snapshot.removed
    override fun toIdString() = live.toIdString()
    override fun readProp(name: String): Any? = snapshot.props[name]
    override fun readLinks(name: String): Set<MemEntity> = snapshot.links[name] ?: emptySet()
    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
}

class Session : TransientStoreSession {
    /** Changes since the last flush. */
    val originals = LinkedHashMap<MemEntity, Snapshot>()
    val created = LinkedHashSet<MemEntity>()
    val deleted = LinkedHashSet<MemEntity>()
    /** Changes since the transaction began, for rollback. */
    internal val txnOriginals = LinkedHashMap<MemEntity, Snapshot>()
    internal val txnCreated = LinkedHashSet<MemEntity>()
    /** What the transaction's flushes committed. */
    val committed = ArrayList<Changes>()

    override fun flush() = MemoryStore.flush(this)
}

/** What a flush reports to the host: the entities created, changed and removed since the last one. */
class Changes(val created: List<MemEntity>, val updated: List<Pair<MemEntity, Snapshot>>, val removed: List<Pair<MemEntity, Snapshot>>) {
    val isEmpty get() = created.isEmpty() && updated.isEmpty() && removed.isEmpty()
}

/** Runs the host's part of a flush: before constraints (may change more entities) and after commit; and its part after a committed transaction. */
interface FlushHandler {
    fun beforeCommit(changes: Changes)
    fun afterCommit(changes: Changes)
    fun afterTransaction(committed: List<Changes>) {}
}

object MemoryStore {
    private val lock = ReentrantLock()
    private val entities = LinkedHashMap<EntityId, MemEntity>()
    private val typeIds = HashMap<String, Int>()
    private var nextLocalId = 0L
    private val current = ThreadLocal<Session?>()
    var flushHandler: FlushHandler? = null

    fun sessionOrNull(): Session? = current.get()
    fun session(): Session = current.get() ?: throw IllegalStateException("No current transaction")

    fun typeId(type: String): Int = synchronized(typeIds) { typeIds.getOrPut(type) { typeIds.size } }

    fun newEntity(type: String): MemEntity {
        val s = session()
        val e = MemEntity(type, MemEntityId(typeId(type), nextLocalId++))
        entities[e.id] = e
        s.created.add(e)
        s.txnCreated.add(e)
        return e
    }

    fun find(id: EntityId): MemEntity? = entities[id]?.takeUnless { it.removed }

    fun all(): Sequence<MemEntity> = entities.values.toList().asSequence().filter { !it.removed }

    fun touch(e: MemEntity) {
        val s = session()
        if (e !in s.created && e !in s.originals) s.originals[e] = e.snapshot()
        if (e !in s.txnCreated && e !in s.txnOriginals) s.txnOriginals[e] = e.snapshot()
    }

    fun markRemoved(e: MemEntity) {
        if (e.removed) return
        touch(e)
        e.removed = true
        session().deleted.add(e)
    }

    /** Whether the property or link differs from its value at the last flush; a new entity has changes where it has values. */
    fun hasChanges(e: MemEntity, name: String): Boolean {
        val s = sessionOrNull() ?: return false
        if (e in s.created) return e.props[name] != null || !e.links[name].isNullOrEmpty()
        val snap = s.originals[e] ?: return false
        return snap.props[name] != e.props[name] || (snap.links[name] ?: emptySet()) != (e.links[name] ?: emptySet<MemEntity>())
    }

    fun original(e: MemEntity): Snapshot? = sessionOrNull()?.originals?.get(e)

    fun <T> transactional(block: () -> T): T {
        if (current.get() != null) return block()
        // Transactions from all threads queue on this one lock, whereas Xodus runs them side by
        // side and checks for conflicts when they flush.
        lock.lock()
        try {
            val s = Session()
            current.set(s)
            val result = try {
                block().also { flush(s) }
            } catch (e: Throwable) {
                rollback(s)
                throw e
            } finally {
                current.set(null)
            }
            flushHandler?.afterTransaction(s.committed)
            return result
        } finally {
            lock.unlock()
        }
    }

    private fun pending(s: Session, processed: Set<MemEntity>): Changes {
        val created = s.created.filter { it !in processed && !it.removed }
        val updated = s.originals.filter { (e, _) -> e !in processed && !e.removed }.map { it.key to it.value }
        val removed = s.deleted.filter { it !in processed && it !in s.created }.map { it to (s.originals[it] ?: it.snapshot()) }
        return Changes(created, updated, removed)
    }

    fun flush(s: Session) {
        repeat(10) {
            val processed = HashSet<MemEntity>()
            val all = ArrayList<Changes>()
            while (true) {
                val changes = pending(s, processed)
                if (changes.isEmpty) break
                changes.created.forEach { processed.add(it) }
                changes.updated.forEach { processed.add(it.first) }
                changes.removed.forEach { processed.add(it.first) }
                flushHandler?.beforeCommit(changes)
                all.add(changes)
            }
            s.deleted.forEach { entities.remove(it.id) }
            s.originals.clear(); s.created.clear(); s.deleted.clear()
            if (all.isEmpty()) return
            s.committed += all
            all.forEach { flushHandler?.afterCommit(it) }
            if (s.originals.isEmpty() && s.created.isEmpty() && s.deleted.isEmpty()) return
        }
        throw IllegalStateException("Flush does not settle: listeners keep changing entities")
    }

    private fun rollback(s: Session) {
        s.txnCreated.forEach { entities.remove(it.id) }
        s.txnOriginals.forEach { (e, snap) -> e.restore(snap); entities[e.id] = e }
    }
}
