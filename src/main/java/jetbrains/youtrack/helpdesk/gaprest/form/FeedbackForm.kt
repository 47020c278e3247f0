/*
 * Exposes a help-desk feedback form stored in an XdFeedbackForm entity as a REST resource, reading
 * and writing its fields through delegates. Color schemes, the author and blocks are wrapped
 * entities from the same store, and blocks are read sorted by their ordinal. On update, updateFrom
 * copies scalar fields, then color schemes and blocks only when the incoming form provides them.
 * Blocks are merged by id: matched ones are updated, ones without id are created, unmatched
 * existing ones are deleted, and each gets an ordinal.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.channel.Channel
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.api.ring.reCaptcha
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_collection
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.gaprest.db.util.saveChild
import jetbrains.youtrack.helpdesk.gaprest.ProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackFormBlock
import kotlinx.dnq.query.sortedBy

open class FeedbackForm : Channel() {
    override val xdEntity: XdFeedbackForm by entityDelegate()

    var parent: ProjectHelpDeskSettings? by parent_many(ProjectHelpDeskSettings::feedbackForms)

    var title: String? by string()
    var uuid: String? by string()

    open val lightColorScheme: FeedbackFormColorScheme by editableDelegate {
        XodusDatabase.wrap(FeedbackFormColorScheme::class.java, xdEntity.lightColorScheme.entity)
    }
    open val darkColorScheme: FeedbackFormColorScheme by editableDelegate {
        XodusDatabase.wrap(FeedbackFormColorScheme::class.java, xdEntity.darkColorScheme.entity)
    }

    var inline: Boolean by boolean()

    var useCaptcha: Boolean by boolean()
    var uiTheme: String? by string()
    var disabled: Boolean by boolean()
    /**
     * A key is returned only while captcha is enabled, so a disabled form exposes none.
     */
    val captchaPublicKey: String? by readOnlyDelegate {
        if (useCaptcha) reCaptcha.captchaPublicKey else null
    }

    /**
     * Yields the single "captcha-keys-missing" error when captcha is on but no public key is
     * configured, otherwise an empty list.
     */
    val errors: List<String> by readOnlyDelegate {
        if (useCaptcha && reCaptcha.captchaPublicKey == null) listOf("captcha-keys-missing") else emptyList()
    }

    var confirmationText: String? by text()

    // Blocks are listed in ordinal order
    var blocks: Collection<FeedbackFormBlock> by child_collection(FeedbackFormBlock::class.java, "parent") { source, name, oppositeName, type ->
        object : ChildDatabaseEntities<FeedbackForm, FeedbackFormBlock>(source, name, oppositeName, type) {
            override val iterable: Iterable<Entity>
                get() = this@FeedbackForm.xdEntity.blocks.sortedBy(XdFeedbackFormBlock::ordinal).entityIterable
        }
    }

    open val author: User by readOnlyDelegate {
        XodusDatabase.wrap(User::class.java, xdEntity.author.entity)
    }

    var allowedOrigins: String? by text()

    open val isDefault: Boolean by readOnlyDelegate { xdEntity.isDefault }

    /**
     * Reading is always allowed; only writes are restricted by canUpdate.
     */
    override fun isAccessible(): Boolean =
        true

    /**
     * Update permission follows the project that owns this form's settings, checked for the
     * logged-in user.
     */
    override fun canUpdate() = xdEntity.parent.project.isAccessible(Operation.UPDATE, loggedInUser)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        apply(that, FeedbackForm::title)
        apply(that, FeedbackForm::useCaptcha)
        apply(that, FeedbackForm::confirmationText)
        apply(that, FeedbackForm::allowedOrigins)
        apply(that, FeedbackForm::inline)
        apply(that, FeedbackForm::uiTheme)
        apply(that, FeedbackForm::disabled)

        // The cast throws if the incoming resource is not a FeedbackForm.
        that as FeedbackForm
        if (that.provides(FeedbackForm::lightColorScheme)) lightColorScheme.updateFrom(that.lightColorScheme)
        if (that.provides(FeedbackForm::darkColorScheme)) darkColorScheme.updateFrom(that.darkColorScheme)

        if (that.provides(FeedbackForm::blocks)) {
            // Blocks are keyed by id; each match is removed from this map, so whatever remains
            // afterwards was absent from the update.
            val current = blocks.associateBy { it.id }.toMutableMap()
            that.blocks.forEachIndexed { index, block ->
                if (block.provides(FeedbackFormBlock::id)) {
                    // An id not in the map is skipped, whether unknown or repeated, since a second
                    // occurrence was already removed.
                    current.remove(block.id)?.let {
                        it.updateFrom(block)
                        it.applyOrdinal(index, block)
                    }
                } else {
                    // A block without an id is saved as a new child of this form.
                    block.saveChild(this, FeedbackFormBlock::parent).applyOrdinal(index, block)
                }
            }
            // Existing blocks missing from the update are removed
            current.values.forEach { it.delete() }
        }
        // isDefault is read-only on the resource but still written from an update that provides
        // it.
        if (that.provides(FeedbackForm::isDefault)) xdEntity.isDefault = that.isDefault
    }

    private fun FeedbackFormBlock.applyOrdinal(index: Int, block: FeedbackFormBlock) {
        // For incoming blocks [A, B] where only B supplies ordinal 5, A gets its index 0 and B
        // gets 5.
        ordinal = if (block.provides(FeedbackFormBlock::ordinal)) block.ordinal else index
    }
}
