/*
 * Top-level accessor that fetches the confirmation-link property bean from ServiceLocator by its
 * bean name on every read, cast to its concrete class.
 */
@file:JvmName("EmailConfirmationLinkNotificationPropertyKt")

package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.spring.runtime.ServiceLocator

val emailConfirmationLinkNotificationProperty: EmailConfirmationLinkNotificationProperty
    get() = ServiceLocator.getBean("emailConfirmationLinkNotificationProperty") as EmailConfirmationLinkNotificationProperty
