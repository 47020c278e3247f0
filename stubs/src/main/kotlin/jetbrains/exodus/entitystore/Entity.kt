// Stand-in of the host's entity store: the entity and its id, kept in memory by kotlinx.dnq.store.MemoryStore.
package jetbrains.exodus.entitystore

interface EntityId : Comparable<EntityId> {
    val typeId: Int
    val localId: Long
}

interface Entity : Comparable<Entity> {
    val type: String
    val id: EntityId
    fun toIdString(): String
    override fun compareTo(other: Entity): Int = id.compareTo(other.id)
}
