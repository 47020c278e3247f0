/*
 * A Spring bean that declares the scriptName notification variable, a String that inherits its
 * serialization behavior from IdenticalSerializableNotificationDataProperty.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty

import org.springframework.stereotype.Component

@Component("scriptNameNotificationProperty")
open class ScriptNameNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
  override val name: String
    get() {
      return "scriptName"
    }

  override val type: String
    get() {
      return String::class.java.getSimpleName()
    }
}
