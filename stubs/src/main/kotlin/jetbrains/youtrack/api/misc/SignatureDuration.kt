// Stand-in of the host's signature lifetimes: how long a signed link stays valid.
package jetbrains.youtrack.api.misc

import java.time.Duration

enum class SignatureDuration(val millis: Long) {
    NOTIFICATIONS(Duration.ofDays(30).toMillis())
}
