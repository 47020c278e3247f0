// Stand-in of the host's custom-field messages.
package jetbrains.charisma.customfields

import jetbrains.youtrack.core.l10n.localizer
import java.util.Locale

object Localization {
    /** The query word for the current user. */
    fun meName(locale: Locale): String = localizer.getMsgInLocale("customfields.me", locale)
}
