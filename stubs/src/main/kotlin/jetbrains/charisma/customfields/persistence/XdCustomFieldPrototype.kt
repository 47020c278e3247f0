// Stand-in of the host's custom field prototypes: a field's name, type and presentation, and its values on issues.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.store.MemEntity
import kotlinx.dnq.store.StoreEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A kind of custom field; the bundled kinds make a bundle of their elements. */
class CustomFieldType(val typeName: String, val valueType: String, val newBundle: ((String) -> XdFieldBundle<*>)? = null) {
    override fun toString() = typeName
}

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var localizedName by xdStringProp()
    var type: CustomFieldType by XdProperty(true) { throw IllegalStateException() }

    val typeName: String get() = type.typeName
    val presentation: String get() = localizedName ?: name

    /** Issue values are kept on the issue under this name: entities as links, plain values as a property. */
    internal val valueKey: String get() = "customField-$xdId"

    fun findOrCreateProjectCustomField(project: XdProject): XdProjectCustomField =
        project.fields.asSequence().firstOrNull { it.prototype == this }
            ?: (if (type.newBundle != null) XdBundleProjectCustomField.new() else XdSimpleProjectCustomField.new()).also {
                it.project = project
                it.prototype = this
                it.canBeEmpty = true
            }

    fun getValues(issue: XdIssue): List<Any> {
        val e = issue.entity as StoreEntity
        return e.readLinks(valueKey).map { it.toXd<XdEntity>() } + listOfNotNull(e.readProp(valueKey))
    }

    fun getValue(issue: XdIssue): Any? = getValues(issue).firstOrNull()

    /** Sets the value: null clears it, an entity or entities are linked, anything else is stored as is. */
    fun setValue(issue: XdIssue, value: Any?) {
        val e = (issue.entity as StoreEntity).live
        val targets = when (value) {
            is XdEntity -> listOf(value)
            is Iterable<*> -> value.filterIsInstance<XdEntity>()
            else -> emptyList()
        }.map { (it.entity as StoreEntity).live }.toSet()
        e.readLinks(valueKey).filter { it !in targets }.forEach { e.removeLink(valueKey, it) }
        targets.filter { it !in e.readLinks(valueKey) }.forEach { e.addLink(valueKey, it) }
        val plain = value.takeUnless { it is XdEntity || it is Iterable<*> }
        if (e.readProp(valueKey) != plain) e.writeProp(valueKey, plain)
    }

    companion object : XdNaturalEntityType<XdCustomFieldPrototype>()
}
