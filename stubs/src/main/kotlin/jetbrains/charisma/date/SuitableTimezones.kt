// Stand-in of the host's time zones: a zone by its id, UTC for an unset or unknown id.
package jetbrains.charisma.date

import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.joda.time.DateTimeZone
import org.springframework.stereotype.Component

@Component("suitableTimezones")
class SuitableTimezones {
    fun getTimezone(id: String?): DateTimeZone =
        id?.let { runCatching { DateTimeZone.forID(it) }.getOrNull() } ?: DateTimeZone.UTC
}

val suitableTimezones: SuitableTimezones get() = ServiceLocator.getBean("suitableTimezones") as SuitableTimezones
