// Stand-in of the host's help-desk reporter service: the interface the plug-in implements, and the channels a ticket comes by.
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.api.notifications.NotificationPersistJob
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser

enum class HelpdeskChannel { EMAIL, ONLINE_FORM }

interface HelpdeskReporterService {
    fun getOrCreateReporterFromEmail(email: String): XdUser
    fun createConfirmationNotificationPersistJobs(reporter: XdUser, issue: XdIssue, channel: HelpdeskChannel): List<NotificationPersistJob>
    fun createHubAuthUrl(reporter: XdUser, issue: XdIssue): String
    fun onReporterEmailVerified(reporter: XdUser): XdUser
}
