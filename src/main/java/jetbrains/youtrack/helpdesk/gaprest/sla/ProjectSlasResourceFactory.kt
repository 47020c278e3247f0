/*
 * Builds the sub-resource that serves a project's SLA configurations under its help desk settings.
 * A new ProjectSlasResource is created for each parent on every call, and the property and filter
 * arguments are not used.
 */
package jetbrains.youtrack.helpdesk.gaprest.sla

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.helpdesk.gaprest.ProjectHelpDeskSettings
import kotlin.reflect.KProperty1

object ProjectSlasResourceFactory : ReadOnlyResourceFactory<ProjectHelpDeskSettings, List<ProjectSla>> {
    override fun getSubResourceForEntity(
        parent: ProjectHelpDeskSettings,
        property: KProperty1<ProjectHelpDeskSettings, List<ProjectSla>>,
        filter: ((ProjectHelpDeskSettings, Any?) -> Boolean)? // filter is ignored
    ): Any {
        return ProjectSlasResource(parent)
    }
}
