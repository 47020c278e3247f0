/*
 * Spring bean that builds the per-project helpdesk search for tickets assigned to the current
 * user, named from the project name.
 */
package jetbrains.youtrack.helpdesk.watchfolder

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.watchfolder.getFilterAlias
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import org.springframework.stereotype.Component

@Component
class MyTicketsQueryProvider : HelpdeskSavedQueryProvider() {

    override fun getName(project: XdProject): String {
        return jetbrains.youtrack.helpdesk.Localization.myTicketsSearchName(project.name)
    }

    override fun getQuery(project: XdProject): String? {
        if (!project.helpDeskSettings.enabled) {
            return null
        }

        val projectFilterAlias = getFilterAlias(predefinedFieldProject, localizer.serverLocale).alias
        // Null when the project has no assignee field, and the query is then null too.
        val assigneeVisibleFieldName = issueAssignee.getProjectField(project)?.prototype?.presentation

        // Aliases and the me word follow the server locale; for short name HD the query reads
        // "<project alias>: HD <assignee field>: <me word>".
        return assigneeVisibleFieldName?.let {
            "$projectFilterAlias: ${project.shortName} $assigneeVisibleFieldName: ${Localization.meName(localizer.serverLocale)}"
        }
    }
}
