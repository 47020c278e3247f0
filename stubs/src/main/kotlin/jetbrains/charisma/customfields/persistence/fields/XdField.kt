// Stand-in of the host's bundle elements: named values of a bundle, localizable, ordered, states may be resolved.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdField(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var bundle: XdBundle<*> by xdLink1(XdBundle, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdEntityType<XdField>() {
        override val entityType = "Field"
    }
}

abstract class XdLocalizableField(entity: Entity) : XdField(entity) {
    var localizedName by xdStringProp()
    var description by xdStringProp()
    var ordinal by xdIntProp()
}

class XdEnumField(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdNaturalEntityType<XdEnumField>()
}

class XdState(entity: Entity) : XdLocalizableField(entity) {
    var isResolved by xdBooleanProp()

    companion object : XdNaturalEntityType<XdState>()
}
