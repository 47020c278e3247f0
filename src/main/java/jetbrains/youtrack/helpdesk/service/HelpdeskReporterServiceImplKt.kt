/*
 * Exposes the HelpdeskReporterService bean, fetched from ServiceLocator under its interface name
 * with a lowercased first letter on each read.
 */
@file:JvmName("HelpdeskReporterServiceImplKt")

package jetbrains.youtrack.helpdesk.service

import java.util.Locale
import jetbrains.youtrack.api.heldesk.HelpdeskReporterService
import jetbrains.youtrack.spring.runtime.ServiceLocator

val helpdeskReporterService: HelpdeskReporterService get() =
    ServiceLocator.getBean(HelpdeskReporterService::class.java.simpleName.replaceFirstChar { it.lowercase(Locale.ROOT) }) as HelpdeskReporterService
