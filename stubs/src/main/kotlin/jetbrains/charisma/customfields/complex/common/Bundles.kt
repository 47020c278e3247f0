// Stand-in of the host's REST bundles: bundles, their elements, bundle project fields, field conditions and bundle usages.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.rest.CustomFieldCondition
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList

private fun XdQuery<XdField>.elements(): List<BundleElement> = toList().map { XodusDatabase.wrap(BundleElement::class.java, it.entity) }

open class BundleElement : DatabaseEntity() {
    override val xdEntity: XdField by entityDelegate()

    var name: String? by string()
    var localizedName: String? by string()
}

open class BaseBundle<T : BundleElement> : DatabaseEntity() {
    override val xdEntity: XdBundle<*> by entityDelegate()

    @Suppress("UNCHECKED_CAST")
    val values: List<T> by readOnlyDelegate { xdEntity.children.elements() as List<T> }
}

open class BundleProjectCustomField : ProjectCustomField() {
    override val xdEntity: XdBundleProjectCustomField by entityDelegate()

    val bundle: BaseBundle<*>? by readOnlyDelegate { xdEntity.bundle?.let { XodusDatabase.wrap(BaseBundle::class.java, it.entity) } }
    val defaultValues: Collection<BundleElement> by readOnlyDelegate { xdEntity.defaultValues.elements() }
}

/** The field is shown when another field has one of the values, or has none and showForNullValue is set. */
open class FieldBasedCondition : CustomFieldCondition() {
    override val xdEntity: XdFieldBasedCondition by entityDelegate()

    override val conditionApplied: Boolean get() = xdEntity.field != null
    var showForNullValue: Boolean by boolean()
    val values: Collection<BundleElement> by readOnlyDelegate { xdEntity.values.elements() }
}

/** Something that uses a bundle, shown where the bundle is edited or deleted. */
abstract class BundleUsage<T : Entity, X : XdEntity> : Entity() {
    abstract val targetEntity: X
    abstract val target: T

    override fun getId(): String = targetEntity.xdId
    override fun isAccessible(): Boolean = target.isAccessible()
}

interface BundleUsagesAnalyzer<T : Entity, X : XdEntity> {
    val targetClass: Class<T>
    fun getUsages(bundle: XdBundle<*>): List<BundleUsage<T, X>>
}
