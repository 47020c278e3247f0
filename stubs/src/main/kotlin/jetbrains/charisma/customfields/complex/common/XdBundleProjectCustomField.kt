// Stand-in of the host's bundle project fields: a project field whose values come from a bundle, with default values.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    var bundle: XdBundle<*>? by xdLink0_1(XdBundle, onTargetDelete = OnDeletePolicy.CLEAR)
    val defaultValues by xdLink0_N(XdField, onTargetDelete = OnDeletePolicy.CLEAR)

    companion object : XdNaturalEntityType<XdBundleProjectCustomField>()
}

/** A new, empty bundle of the kind the field's type uses; the field takes its values from it from now on. */
fun XdBundleProjectCustomField.createBundle(name: String): XdFieldBundle<*> {
    val newBundle = prototype.type.newBundle ?: throw IllegalStateException("Fields of type ${prototype.type} have no bundle")
    return newBundle(name).also { bundle = it }
}
