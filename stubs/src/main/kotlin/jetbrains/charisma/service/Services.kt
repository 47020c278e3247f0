// Stand-in of the host's user, draft, location and user-field services over the in-memory store.
package jetbrains.charisma.service

import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component
import java.net.URI

@Component("userService")
class UserService {
    /** Who is logged in when nobody is; the start creates it. */
    val guest: XdUser
        get() = XdUser.findUser(XdUser.GUEST_LOGIN) ?: throw IllegalStateException("No guest user")
}

@Component("draftService")
class DraftService {
    /** Turns the draft into a reported issue; the flush gives it its number in the project. */
    fun reportDraft(draft: XdIssue): XdIssue {
        if (!draft.isDraft) throw IllegalArgumentException("Issue ${draft.idReadable} is not a draft")
        draft.draftOwner = null
        flush()
        return draft
    }
}

@Component("locationService")
class LocationService {
    /** The path the tracker is served under, without a trailing slash ("" at the root). */
    val contextPath: String
        get() = URI(xdNotificationsConfig.baseUrl).path.orEmpty().trimEnd('/')

    fun getAbsoluteUrl(path: String): String = xdNotificationsConfig.baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}

@Component("userFields")
class UserFields {
    /** The users in the issue's Assignee field. */
    fun getIssueAssignees(issue: XdIssue): List<XdUser> =
        issueAssignee.getProjectField(issue.project)?.prototype?.getValues(issue)?.filterIsInstance<XdUser>().orEmpty()
}

val userService: UserService
    get() = ServiceLocator.getBean("userService") as UserService

val draftService: DraftService
    get() = ServiceLocator.getBean("draftService") as DraftService

val locationService: LocationService
    get() = ServiceLocator.getBean("locationService") as LocationService

@JvmName("findLocationService")
fun getLocationService(): LocationService = locationService

val userFields: UserFields
    get() = ServiceLocator.getBean("userFields") as UserFields
