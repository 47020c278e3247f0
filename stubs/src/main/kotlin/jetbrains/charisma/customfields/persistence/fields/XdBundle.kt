// Stand-in of the host's bundles: named sets of elements that project fields take their values from.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.xdRequiredStringProp

abstract class XdBundle<T : XdField>(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()

    /** The elements: deleted with the bundle through their bundle link. */
    @Suppress("UNCHECKED_CAST")
    val children: XdQuery<T> get() = XdField.query(XdField::bundle eq this) as XdQuery<T>

    companion object : XdEntityType<XdBundle<*>>() {
        override val entityType = "Bundle"
    }
}

abstract class XdFieldBundle<T : XdLocalizableField>(entity: Entity) : XdBundle<T>(entity) {
    protected abstract fun newElement(): T

    /** Adds an element after the existing ones. */
    fun createElement(name: String): T {
        val ordinal = children.size()
        return newElement().also {
            it.bundle = this
            it.name = name
            it.ordinal = ordinal
        }
    }

    fun findElement(name: String): T? = children.asSequence().firstOrNull { it.name == name }
}

class XdEnumFieldsBundle(entity: Entity) : XdFieldBundle<XdEnumField>(entity) {
    override fun newElement() = XdEnumField.new()

    companion object : XdNaturalEntityType<XdEnumFieldsBundle>()
}

class XdStatesBundle(entity: Entity) : XdFieldBundle<XdState>(entity) {
    override fun newElement() = XdState.new()

    companion object : XdNaturalEntityType<XdStatesBundle>()
}
