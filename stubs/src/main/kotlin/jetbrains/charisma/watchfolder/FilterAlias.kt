// Stand-in of the host's search field aliases: the word a search field goes by in a locale.
package jetbrains.charisma.watchfolder

import jetbrains.charisma.keyword.PredefinedSearchField
import jetbrains.youtrack.core.l10n.localizer
import java.util.Locale

class FilterAlias(val field: PredefinedSearchField, val alias: String)

fun getFilterAlias(field: PredefinedSearchField, locale: Locale) = FilterAlias(field, localizer.getMsgInLocale(field.aliasId, locale))
