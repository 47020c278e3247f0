/*
 * A Spring bean that declares the onlineForm notification variable, typed as OnlineForm, which
 * holds an OnlineFormDTO.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationDataProperty

import org.springframework.stereotype.Component

@Component("onlineFormNotificationProperty")
open class OnlineFormNotificationProperty : NotificationDataProperty<OnlineFormDTO> {
  override val name: String
    get() {
      return "onlineForm"
    }

  override val type: String
    get() {
      return "OnlineForm"
    }
}
