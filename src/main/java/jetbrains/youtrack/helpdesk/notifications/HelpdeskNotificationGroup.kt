package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Looks up the helpdeskGroup bean by name and casts it to NotificationGroup.
 */
fun getHelpdeskGroup() = ServiceLocator.getBean("helpdeskGroup") as NotificationGroup
