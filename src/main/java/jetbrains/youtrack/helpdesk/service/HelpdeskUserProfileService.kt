/*
 * Returns a stored profile for users with a search request, and otherwise the shared profile that
 * keeps nothing.
 */
package jetbrains.youtrack.helpdesk.service

import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.stereotype.Service

@Service
class HelpdeskUserProfileService {
    fun getHelpdeskUserProfile(xdUser: XdUser): HelpdeskUserProfile =
        if (xdUser.hasSearchRequest()) PersistentHelpdeskUserProfile(xdUser)
        else InMemoryHelpdeskUserProfile
}
