/*
 * Returns the onlineFormWorkflow bean from Spring on each read, cast to NotificationCase.
 */
@file:JvmName("OnlineFormWorkflowKt")

package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.spring.runtime.ServiceLocator

val onlineFormWorkflow: NotificationCase
    get() {
      return ServiceLocator.getBean("onlineFormWorkflow") as NotificationCase
    }
