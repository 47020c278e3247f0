/*
 * Hands every HelpdeskSpecificFields constant to the translatable bundle values mechanism,
 * building a new list from values() on each read.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.youtrack.api.customfields.TranslatableBundleValuesProvider
import jetbrains.youtrack.api.l10n.TranslatableEnum
import org.springframework.stereotype.Component

@Component
class HelpdeskTranslationsProvider : TranslatableBundleValuesProvider {
    override val values: Iterable<TranslatableEnum>
        get() = HelpdeskSpecificFields.values().toList()
}
