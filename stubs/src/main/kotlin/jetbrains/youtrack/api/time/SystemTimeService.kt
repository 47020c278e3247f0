// Stand-in of the host's clock: the current time in milliseconds, or a time set by hand.
package jetbrains.youtrack.api.time

import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("systemTimeService")
class SystemTimeService {
    /** When set, the clock stands at this time (ms) instead of following the system clock. */
    @Volatile var fixedNow: Long? = null

    fun getNow(): Long = fixedNow ?: System.currentTimeMillis()

    /** The same as getNow(), for callers that read it as a property. */
    val now: Long @JvmName("nowMillis") get() = getNow()
}

val systemTimeService: SystemTimeService get() = ServiceLocator.getBean("systemTimeService") as SystemTimeService
