/*
 * Gives code outside Spring the HelpdeskUserProfileService bean, resolved by name through
 * ServiceLocator each time the property is read.
 */
@file:JvmName("HelpdeskUserProfileServiceKt")

package jetbrains.youtrack.helpdesk.service

import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator

val helpdeskUserProfileService: HelpdeskUserProfileService get() =
        ServiceLocator.getBean(HelpdeskUserProfileService::class.java.simpleName.replaceFirstChar { it.lowercase(Locale.ROOT) }) as HelpdeskUserProfileService
