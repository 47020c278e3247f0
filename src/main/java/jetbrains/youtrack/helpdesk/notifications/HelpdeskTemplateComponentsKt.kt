/*
 * Gives top-level access to the two helpdesk template descriptors by looking up Spring beans by
 * name on every read and casting them.
 */
@file:JvmName("HelpdeskTemplateComponentsKt")

package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.spring.runtime.ServiceLocator

val helpdeskFooterTemplate: NotificationTemplateDescriptor
  get() = ServiceLocator.getBean("helpdeskFooterTemplate") as NotificationTemplateDescriptor

val helpdeskCommentTemplate: NotificationTemplateDescriptor
  get() = ServiceLocator.getBean("helpdeskCommentTemplate") as NotificationTemplateDescriptor
