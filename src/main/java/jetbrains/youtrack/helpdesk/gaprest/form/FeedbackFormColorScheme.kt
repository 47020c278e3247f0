/*
 * Exposes a feedback form's colour scheme as a REST entity backed by the persistent
 * XdFeedbackFormColorScheme. It holds three optional colour strings: accent, text and button text.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackFormColorScheme

open class FeedbackFormColorScheme : DatabaseEntity() {
    override val xdEntity: XdFeedbackFormColorScheme by entityDelegate()


    var accentColor: String? by string()
    var textColor: String? by string()
    var buttonTextColor: String? by string()

    override fun isAccessible(): Boolean = true

    /**
     * Each of the three colour properties is applied from the incoming entity in turn. Nothing
     * else on this class is updated here.
     */
    override fun updateFrom(that: Entity) {
        apply(that, FeedbackFormColorScheme::accentColor)
        apply(that, FeedbackFormColorScheme::textColor)
        apply(that, FeedbackFormColorScheme::buttonTextColor)
    }
}
