// Stand-in of the host's SLA field extension point: tells which project fields hold SLA times.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

interface SlaProjectFieldsProvider {
    fun isSlaField(projectField: XdProjectCustomField): Boolean
}
