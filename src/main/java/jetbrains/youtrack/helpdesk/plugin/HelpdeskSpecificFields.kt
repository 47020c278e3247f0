/*
 * Maps ten helpdesk value names to translatable enum constants, each carrying the localization id
 * of a Localization property so the values can be shown in the user's language.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.youtrack.api.l10n.IdBasedTranslatableEnum
import jetbrains.youtrack.api.l10n.getId0
import jetbrains.youtrack.helpdesk.Localization
import kotlin.reflect.KProperty0

enum class HelpdeskSpecificFields(override val localizationId: String) : IdBasedTranslatableEnum {
    HIGH(Localization::high),
    LOW(Localization::low),
    URGENT(Localization::urgent),
    NEW(Localization::new),
    HOLD(Localization::hold),
    PENDING(Localization::pending),
    SOLVED(Localization::solved),
    QUESTION(Localization::question),
    INCIDENT(Localization::incident),
    PROBLEM(Localization::problem),
    ;

    /**
     * Each constant passes a property reference, and getId0 turns that reference into the id
     * string the primary constructor stores.
     */
    constructor(property: KProperty0<() -> String>) : this(Localization.getId0(property))
}
