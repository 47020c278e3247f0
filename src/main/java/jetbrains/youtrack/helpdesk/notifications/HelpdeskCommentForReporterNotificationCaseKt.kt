@file:JvmName("HelpdeskCommentForReporterNotificationCaseKt")

package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.spring.runtime.ServiceLocator

val helpdeskCommentForReporterNotificationCase
    get() : NotificationCase {
        return ServiceLocator.getBean("helpdeskCommentForReporterNotificationCase") as NotificationCase
    }
