// Stand-in of the host's field conditions: a project field is shown only when another field has one of the given values.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

class XdFieldBasedCondition(entity: Entity) : XdEntity(entity) {
    var field: XdProjectCustomField? by xdLink0_1(XdProjectCustomField, onTargetDelete = OnDeletePolicy.CLEAR)
    val values by xdLink0_N(XdField, onTargetDelete = OnDeletePolicy.CLEAR)
    var showForNullValue by xdBooleanProp()

    companion object : XdNaturalEntityType<XdFieldBasedCondition>()
}
