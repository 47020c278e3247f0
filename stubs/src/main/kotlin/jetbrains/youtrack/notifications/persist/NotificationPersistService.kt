// Stand-in of the host's notification jobs: prepares the mails of a case for a recipient and its cc users.
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationPersistJob
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

enum class NotificationChannelType { EMAIL }

@Component("notificationPersistService")
class NotificationPersistService {
    /** One job per channel; the issue is the one the mails are about (its thread headers are in `headers`). */
    fun createCommonCaseNotificationPersistJobs(
        case: NotificationCase,
        author: XdUser?,
        recipient: XdUser,
        ccUsers: List<XdUser>?,
        ccOnly: Boolean,
        issue: XdIssue,
        headers: Map<String, String>,
        channels: Set<NotificationChannelType>,
        fill: (NotificationData) -> Unit
    ): List<NotificationPersistJob> = channels.map {
        NotificationPersistJob(case, recipient, ccUsers.orEmpty(), ccOnly, headers, fill)
    }
}

val notificationPersistService: NotificationPersistService
    get() = ServiceLocator.getBean("notificationPersistService") as NotificationPersistService
