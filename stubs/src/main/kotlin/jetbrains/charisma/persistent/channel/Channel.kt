// Stand-in of the host's REST issue channel and the mapping of stored channel types to their REST classes.
package jetbrains.charisma.persistent.channel

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntityType

abstract class Channel : DatabaseEntity() {
    override val xdEntity: XdChannel by entityDelegate()
}

interface ChannelTypeAware {
    fun getPersistentClass(): XdEntityType<*>
    fun getGapClass(): Class<out Channel>
}
