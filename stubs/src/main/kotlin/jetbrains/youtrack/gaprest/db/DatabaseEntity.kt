// Stand-in of the host's database-backed REST entity: a wrapper bound to a stored entity, or detached when read from a request.
package jetbrains.youtrack.gaprest.db

import jetbrains.charisma.main.entityDelegate
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.XdEntity

open class DatabaseEntity : DelegateProvider<DatabaseEntity>() {
    private var bound: Entity? = null

    open val xdEntity: XdEntity by entityDelegate()

    /** The stored entity this wrapper is bound to; null when detached. */
    fun boundEntity(): Entity? = bound

    internal fun bind(entity: Entity) {
        bound = entity
    }

    internal fun idOrNull(): String? = bound?.toIdString() ?: sentValue("id") as? String

    override fun getId(): String = bound?.toIdString() ?: super.getId()

    override fun isAccessible(): Boolean = xdEntity.isAccessible(Operation.READ, loggedInUser)

    override fun canUpdate(): Boolean = xdEntity.isAccessible(Operation.UPDATE, loggedInUser)

    open fun delete() = xdEntity.delete()

    override fun equals(other: Any?): Boolean =
        this === other || other is DatabaseEntity && idOrNull() != null && idOrNull() == other.idOrNull()

    override fun hashCode(): Int = idOrNull()?.hashCode() ?: System.identityHashCode(this)
}
