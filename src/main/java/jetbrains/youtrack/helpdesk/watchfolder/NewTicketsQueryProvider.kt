/*
 * Spring bean that builds the per-project helpdesk search for unresolved tickets with no assignee.
 */
package jetbrains.youtrack.helpdesk.watchfolder

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.keyword.predefinedFieldHas
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.watchfolder.getFilterAlias
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import org.springframework.stereotype.Component

@Component
class NewTicketsQueryProvider : HelpdeskSavedQueryProvider() {

    override fun getName(project: XdProject): String {
        return jetbrains.youtrack.helpdesk.Localization.newTicketsSearchName(project.name)
    }

    override fun getQuery(project: XdProject): String? {
        // A disabled helpdesk yields no query at all.
        if (!project.helpDeskSettings.enabled) {
            return null
        }

        val projectFilterAlias = getFilterAlias(predefinedFieldProject, localizer.serverLocale).alias
        // The has alias in the server locale introduces a field-presence condition.
        val hasFilterAlias = getFilterAlias(predefinedFieldHas, localizer.serverLocale).alias
        // A project without an assignee field gets a null query.
        val assigneeVisibleFieldName = issueAssignee.getProjectField(project)?.prototype?.presentation

        // For short name HD the result reads "<project alias>: HD <has alias>: -<assignee field>
        // #<unresolved word>", the minus negating the has condition.
        return assigneeVisibleFieldName?.let {
            val unresolved = GroupStateFieldValue.getUnresolvedInLocale(localizer.serverLocale)
            "$projectFilterAlias: ${project.shortName} $hasFilterAlias: -$assigneeVisibleFieldName #$unresolved"
        }
    }

}
