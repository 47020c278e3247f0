/*
 * Stores a feedback form's colour scheme as a persistent entity holding three optional colour
 * strings, and copyProps lets one scheme take over another scheme's values.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

open class XdFeedbackFormColorScheme(entity: Entity) : XdEntity(entity) {

    var accentColor: String? by xdStringProp()
    var textColor: String? by xdStringProp()
    var buttonTextColor: String? by xdStringProp()

    companion object : XdNaturalEntityType<XdFeedbackFormColorScheme>("FeedbackFormColorScheme", TransientStoreContainer)

    /**
     * Overwrites all three colours from source, nulls included, so a colour that is unset on the
     * source is cleared here too.
     */
    fun copyProps(source: XdFeedbackFormColorScheme) {
        this.accentColor = source.accentColor
        this.textColor = source.textColor
        this.buttonTextColor = source.buttonTextColor
    }
}
