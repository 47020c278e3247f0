// Stand-in of the host's state group value of the query language: the word for all unresolved states.
package jetbrains.charisma.customfields.complex.state.parser

import jetbrains.youtrack.core.l10n.localizer
import java.util.Locale

object GroupStateFieldValue {
    fun getUnresolvedInLocale(locale: Locale): String = localizer.getMsgInLocale("customfields.unresolved", locale)
}
