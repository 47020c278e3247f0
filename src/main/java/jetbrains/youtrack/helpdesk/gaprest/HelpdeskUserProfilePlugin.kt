/*
 * Adds a helpdesk section to user profiles. For each user it builds a HelpdeskUserProfile holding
 * the user's stored entity and the profile that helpdeskUserProfileService returns for it.
 */
package jetbrains.youtrack.helpdesk.gaprest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.profile.UserProfilePlugin
import jetbrains.youtrack.helpdesk.service.helpdeskUserProfileService

import org.springframework.stereotype.Component

@Component
class HelpdeskUserProfilePlugin : UserProfilePlugin<HelpdeskUserProfile> {

    /**
     * A new object is built per call, so the service is queried every time.
     */
    override fun get(resource: User): HelpdeskUserProfile = HelpdeskUserProfile().apply {
        this.profile = helpdeskUserProfileService.getHelpdeskUserProfile(resource.xdEntity)
        this.user = resource.xdEntity
    }

    override val name: String = "helpdesk"
}
