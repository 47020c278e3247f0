// Stand-in of the host's simple project fields: a project field whose value is a plain value such as a date, or a user.
package jetbrains.charisma.customfields.simple.common.persistence

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

class XdSimpleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdSimpleProjectCustomField>()
}
