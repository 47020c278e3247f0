/*
 * Stores a helpdesk online form as a channel entity under its project's helpdesk settings, with
 * two owned color schemes and child blocks. The companion's new fills defaults before the caller's
 * init runs, and clone reuses that path to copy a form into other settings. Before each flush, a
 * new or changed title is trimmed. Whether a form is the default is kept on the parent settings,
 * not on the form itself.
 */
package jetbrains.youtrack.helpdesk.persistent

import java.util.Locale
import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.reCaptcha
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.helpdesk.templates.DefaultFormWithCaptchaFeatureFlag
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

@ApiClass
@ApiDoc("Represents an online form used in a helpdesk project. Online forms provide customers with a web-based interface that they can use to submit inquiries, requests, or complaints.")
open class XdFeedbackForm(entity: Entity) : XdChannel(entity) {

    var parent: XdProjectHelpDeskSettings by xdParent(XdProjectHelpDeskSettings::feedbackForms)

    var title by xdRequiredStringProp()
    var lightColorScheme by xdLink1(XdFeedbackFormColorScheme, onDelete = OnDeletePolicy.CASCADE)
    var darkColorScheme by xdLink1(XdFeedbackFormColorScheme, onDelete = OnDeletePolicy.CASCADE)

    var inline: Boolean by xdBooleanProp()

    var uuid by xdStringProp()

    var useCaptcha: Boolean by xdBooleanProp()

    val blocks by xdChildren0_N(XdFeedbackFormBlock::parent)

    var confirmationText: String? by xdBlobStringProp()

    var author: XdUser by xdLink1(XdUser)

    var allowedOrigins: String? by xdBlobStringProp()

    var disabled: Boolean by xdBooleanProp()

    var uiTheme: String? by xdStringProp()

    override val type: String
        get() = "OnlineForm"

    val name: String
        get() = title

    /**
     * Reads and writes the parent's single defaultForm link, so making one form default replaces
     * any other.
     */
    var isDefault: Boolean
        get() = parent.defaultForm == this
        set(value) {
            if (value) {
                parent.defaultForm = this
            } else if (parent.defaultForm == this) {
                parent.defaultForm = null
            }
        }

    override val canUndoComment: Boolean
        get() = true

    override fun beforeFlush() {
        // Trimming only new or edited titles leaves unchanged titles untouched at flush.
        if (this.isNew || hasChanges(XdFeedbackForm::title)) {
            title = title.trim()
        }
    }

    companion object : XdNaturalEntityType<XdFeedbackForm>("FeedbackForm", TransientStoreContainer) {
        override fun new(init: XdFeedbackForm.() -> Unit) = super.new {
            // Captcha is on by default unless it isn't configured and the feature flag is off
            useCaptcha = when (!reCaptcha.isCaptchaSetUp()) {
                true -> {
                    // Derives the bean name by lowercasing the first letter of the class's simple
                    // name, so DefaultFormWithCaptchaFeatureFlag becomes
                    // defaultFormWithCaptchaFeatureFlag.
                    val beanName = DefaultFormWithCaptchaFeatureFlag::class.java.simpleName
                    (ServiceLocator.getBean(beanName.take(1).lowercase(Locale.ROOT) + beanName.drop(1)) as DefaultFormWithCaptchaFeatureFlag).isEnabled()
                }
                false -> true
            }
            uuid = UUID.randomUUID().toString()
            lightColorScheme = XdFeedbackFormColorScheme.new()
            darkColorScheme = XdFeedbackFormColorScheme.new()
            // With no logged-in user, author stays unset unless init assigns it.
            getLoggedInUserOrNull()?.let { loggedInUser -> author = loggedInUser }

            // Runs last so the caller's init can override any default set above.
            init()
        }
    }

    fun clone(targetSettings: XdProjectHelpDeskSettings): XdFeedbackForm {
        // Goes through the companion's new, so the copy gets a fresh uuid, new color schemes, the
        // current user as author and a freshly computed useCaptcha rather than this form's values.
        val result = new()
        result.parent = targetSettings
        result.title = title
        result.inline = inline
        result.confirmationText = confirmationText
        result.allowedOrigins = allowedOrigins
        result.disabled = disabled
        result.uiTheme = uiTheme
        // Each block is copied with doClone and attached to the copy, so the two forms share no
        // block entities.
        blocks.asSequence().forEach { block ->
            result.blocks.add(block.doClone())
        }
        // Copies values into the schemes that new created instead of linking this form's schemes.
        result.lightColorScheme.copyProps(lightColorScheme)
        result.darkColorScheme.copyProps(darkColorScheme)
        return result
    }
}
