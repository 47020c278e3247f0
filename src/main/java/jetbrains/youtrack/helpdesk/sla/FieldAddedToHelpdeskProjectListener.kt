/*
 * When a quick fix attaches a custom field to a project, marks that project field private if the
 * project has helpdesk enabled; in other projects the field is left unchanged.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.scripts.checker.problem.fix.FieldQuickFixListener
import org.springframework.stereotype.Component

@Component("fieldAddedToHelpdeskProjectListener")
class FieldAddedToHelpdeskProjectListener : FieldQuickFixListener {
    override fun fieldFixed(projectCustomField: XdProjectCustomField) {
        if (projectCustomField.project.helpDeskSettings.enabled) {
            projectCustomField.isPrivate = true
        }
    }
}
