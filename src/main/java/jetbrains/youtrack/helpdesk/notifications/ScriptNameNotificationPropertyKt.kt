/*
 * Returns the scriptNameNotificationProperty bean from Spring on each read, cast to its concrete
 * class.
 */
@file:JvmName("ScriptNameNotificationPropertyKt")

package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.spring.runtime.ServiceLocator

val scriptNameNotificationProperty: ScriptNameNotificationProperty
    get() {
      return ServiceLocator.getBean("scriptNameNotificationProperty") as ScriptNameNotificationProperty
    }
