/*
 * Tells whether a project custom field is one of its project's SLA fields by checking whether that
 * project's SLA field collection contains it; registered under a fixed bean name.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.SlaProjectFieldsProvider
import jetbrains.youtrack.helpdesk.persistent.slaFields
import org.springframework.stereotype.Component

@Component("slaProjectFieldsProvider")
open class SlaProjectFieldsProviderImpl : SlaProjectFieldsProvider {
    override fun isSlaField(projectField: XdProjectCustomField): Boolean {
        return projectField.project.slaFields.contains(projectField)
    }
}
