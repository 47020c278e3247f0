// Stand-in of the host's time zone descriptor: a zone id as sent and read over REST.
package jetbrains.charisma.persistent.globalSettings

import org.joda.time.DateTimeZone

class TimeZoneDescriptor(var id: String? = null) {
    /** The zone of the id, or null where the id names no zone. */
    fun toTimeZone(): DateTimeZone? = id?.let { runCatching { DateTimeZone.forID(it) }.getOrNull() }
}
