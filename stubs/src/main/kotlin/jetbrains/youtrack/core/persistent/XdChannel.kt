// Stand-in of the host's issue channels: where an issue came from (an online form, a mailbox, an app).
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class XdChannel(entity: Entity) : XdEntity(entity) {
    /** The kind of channel, shown to users and mail templates: the entity type unless a channel names it. */
    open val type: String get() = entity.type

    /** Whether comments that came through the channel may be undone. */
    open val canUndoComment: Boolean get() = false

    companion object : XdNaturalEntityType<XdChannel>()
}
