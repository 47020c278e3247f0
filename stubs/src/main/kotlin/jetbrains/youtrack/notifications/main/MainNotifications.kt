// Stand-in of the host's common notification variables and the miscellaneous notification group.
package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.PublicNotificationGroup
import jetbrains.youtrack.api.notifications.dataProperty
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

val channelNotificationProperty: NotificationDataProperty<String> = dataProperty("channel", "String")
val commentFromReplyNotificationProperty: NotificationDataProperty<Boolean> = dataProperty("commentFromReply", "Boolean")
val integrationConfigurationNotificationProperty: NotificationDataProperty<Entity> = dataProperty("integrationConfiguration", "Entity")
val reasonNotificationProperty: NotificationDataProperty<NotificationReason> = dataProperty("reason", "NotificationReason")
val subjectNotificationProperty: NotificationDataProperty<String> = dataProperty("subject", "String")
val threadSubjectNotificationProperty: NotificationDataProperty<String> = dataProperty("threadSubject", "String")

@Component("miscellaneousGroup")
class MiscellaneousGroup : PublicNotificationGroup("miscellaneous", "MiscellaneousGroup.title") {
    override val ordinal: Int get() = 1000
}

val miscellaneousGroup: NotificationGroup
    get() = ServiceLocator.getBean("miscellaneousGroup") as NotificationGroup
