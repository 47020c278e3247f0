/*
 * Spring bean that builds the per-project helpdesk search for all unresolved tickets of a project,
 * named from the project name.
 */
package jetbrains.youtrack.helpdesk.watchfolder

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.watchfolder.getFilterAlias
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import org.springframework.stereotype.Component

@Component
class OpenTicketsQueryProvider : HelpdeskSavedQueryProvider() {

    override fun getName(project: XdProject): String {
        return jetbrains.youtrack.helpdesk.Localization.openTicketsSearchName(project.name)
    }

    override fun getQuery(project: XdProject): String? {
        // Only a disabled helpdesk makes the query null; unlike the assignee-based providers, no
        // project field is required.
        if (!project.helpDeskSettings.enabled) {
            return null
        }

        val projectFilterAlias = getFilterAlias(predefinedFieldProject, localizer.serverLocale).alias
        val unresolved = GroupStateFieldValue.getUnresolvedInLocale(localizer.serverLocale)

        // For short name HD the result reads "<project alias>: HD #<unresolved word>".
        return "$projectFilterAlias: ${project.shortName} #$unresolved"
    }

}
