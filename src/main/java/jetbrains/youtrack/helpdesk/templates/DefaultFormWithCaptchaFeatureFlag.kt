/*
 * Registers a Spring global feature flag under the key given to the base class; it is off by
 * default, marked internal, and can be switched both on and off.
 */
package jetbrains.youtrack.helpdesk.templates

import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag

import org.springframework.stereotype.Component

@Component
class DefaultFormWithCaptchaFeatureFlag : GlobalAbstractFeatureFlag("jetbrains.youtrack.noCaptchaForm", false) {

    override val displayedName: String
        get() = "Create default form with captcha"

    override val description: String
        get() = "Create default form with captcha"

    override val canBeSwitchedOff: Boolean
        get() = true

    override val isInternal: Boolean
        get() = true

}
