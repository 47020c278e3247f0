// Stand-in of the host's localized REST errors: the message is the host's localized text for the key.
package jetbrains.youtrack.gaprest.exception

import jetbrains.youtrack.core.l10n.localizer
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

class LocalizedBadRequestException(val key: String, vararg val args: Any?) : BadRequestException(localizer.localizedMsg(key, *args))

/** A licence limit refuses the change. */
class LocalizedLicenseExceededException(val key: String, vararg val args: Any?) : ForbiddenException(localizer.localizedMsg(key, *args))
