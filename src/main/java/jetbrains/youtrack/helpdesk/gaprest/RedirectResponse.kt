/*
 * Response entity carrying a redirect target and success flag; target defaults to
 * redirectWithAuth, and every instance reports the same fixed id.
 */
package jetbrains.youtrack.helpdesk.gaprest

import jetbrains.gap.resource.metadata.DelegateProvider

open class RedirectResponse(
        public open var redirectWithAuth: String? = null,
        public open var target: String? = redirectWithAuth,
        public open val success: Boolean = true
) : DelegateProvider<RedirectResponse>() {

    override fun isAccessible() = true
    override fun getId(): String =
        "RedirectResponse"
}
