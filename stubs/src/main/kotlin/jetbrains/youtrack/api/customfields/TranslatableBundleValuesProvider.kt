// Stand-in of the host's translation extension point: bundle values a plug-in supplies translations for.
package jetbrains.youtrack.api.customfields

import jetbrains.youtrack.api.l10n.TranslatableEnum

interface TranslatableBundleValuesProvider {
    val values: Iterable<TranslatableEnum>
}
