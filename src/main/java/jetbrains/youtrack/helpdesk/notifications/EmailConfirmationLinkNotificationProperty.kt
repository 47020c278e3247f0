/*
 * Registers a Spring bean for a String-typed notification data property stored under the key
 * confirmationURL; the email channel confirmation case fills it.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("emailConfirmationLinkNotificationProperty")
open class EmailConfirmationLinkNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String = "confirmationURL"

    override val type: String = String::class.java.simpleName
}
