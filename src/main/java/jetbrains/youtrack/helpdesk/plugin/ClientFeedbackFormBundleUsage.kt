/*
 * Records that a bundle is used by a client feedback form. The form is exposed through its REST
 * wrapper, and access is granted only inside a request whose URL names that form's uuid.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.customfields.complex.common.BundleUsage
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.filters.getGapRequest
import jetbrains.youtrack.helpdesk.gaprest.form.ClientFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm

open class ClientFeedbackFormBundleUsage(override val targetEntity: XdFeedbackForm) : BundleUsage<ClientFeedbackForm, XdFeedbackForm>() {
    override val target: ClientFeedbackForm
        get() = XodusDatabase.wrap(ClientFeedbackForm::class.java, targetEntity.entity)

    // Accessible only when the current request URL refers to this form
    override fun isAccessible(): Boolean {
        // With no current request the URL is empty, so access is denied.
        val requestUrl: CharSequence = getGapRequest()?.requestURL ?: ""
        // The check only looks for "/<uuid>" anywhere in the URL, not in a fixed path position.
        return requestUrl.contains("/${target.xdEntity.uuid}")
    }
}
