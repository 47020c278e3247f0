/*
 * Spring bean that builds the per-project helpdesk search for unresolved tickets assigned to the
 * current user; it is the my-tickets query plus an unresolved tag.
 */
package jetbrains.youtrack.helpdesk.watchfolder

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.watchfolder.getFilterAlias
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import org.springframework.stereotype.Component

@Component
class MyUnresolvedTicketsQueryProvider : HelpdeskSavedQueryProvider() {

    override fun getName(project: XdProject): String {
        return jetbrains.youtrack.helpdesk.Localization.myUnresolvedTicketsName(project.name)
    }

    override fun getQuery(project: XdProject): String? {
        // Returns null while the project's helpdesk settings are disabled.
        if (!project.helpDeskSettings.enabled) {
            return null
        }

        val projectFilterAlias = getFilterAlias(predefinedFieldProject, localizer.serverLocale).alias
        // Without an assignee field in the project this is null and no query is built.
        val assigneeVisibleFieldName = issueAssignee.getProjectField(project)?.prototype?.presentation

        return assigneeVisibleFieldName?.let {
            // The unresolved keyword is localized to the server locale and appended with a #
            // prefix, e.g. "... <assignee field>: <me word> #<unresolved word>".
            val unresolved = GroupStateFieldValue.getUnresolvedInLocale(localizer.serverLocale)
            "$projectFilterAlias: ${project.shortName} $assigneeVisibleFieldName: ${Localization.meName(localizer.serverLocale)} #$unresolved"
        }
    }

}
