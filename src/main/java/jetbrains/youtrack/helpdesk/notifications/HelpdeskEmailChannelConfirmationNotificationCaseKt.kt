/*
 * Top-level accessor that looks up the email channel confirmation case by its bean name in
 * ServiceLocator on each read, typed as NotificationCase.
 */
@file:JvmName("HelpdeskEmailChannelConfirmationNotificationCaseKt")

package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.spring.runtime.ServiceLocator

val helpdeskEmailChannelConfirmationCase
    get() : NotificationCase {
        return ServiceLocator.getBean("helpdeskEmailChannelConfirmationCase") as NotificationCase
    }
