// Stand-in of the host's time tracking helpers: the hint for writing a period in the user's language.
package jetbrains.youtrack.timetracking

import jetbrains.youtrack.core.l10n.localizer

fun getLocalizedPeriodFieldPattern(): String = localizer.localizedMsg("timetracking.period_field_pattern")
