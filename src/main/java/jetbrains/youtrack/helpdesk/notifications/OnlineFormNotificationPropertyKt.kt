/*
 * Returns the onlineFormNotificationProperty bean from Spring on each read, cast to its concrete
 * class.
 */
@file:JvmName("OnlineFormNotificationPropertyKt")

package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.spring.runtime.ServiceLocator

val onlineFormNotificationProperty: OnlineFormNotificationProperty
    get() {
      return ServiceLocator.getBean("onlineFormNotificationProperty") as OnlineFormNotificationProperty
    }
