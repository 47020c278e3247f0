/*
 * Exposes the helpdesk template as a top-level property that looks up the Spring bean by name on
 * every read.
 */
@file:JvmName("HelpdeskProjectTemplateKt")

package jetbrains.youtrack.helpdesk.templates

import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.youtrack.spring.runtime.ServiceLocator

val helpdeskProjectTemplate: ProjectTemplate
    get() = ServiceLocator.getBean("helpdeskProjectTemplate") as ProjectTemplate
