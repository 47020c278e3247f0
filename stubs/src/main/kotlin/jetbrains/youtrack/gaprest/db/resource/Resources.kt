// Stand-in of the host's store-backed REST collection resources: create entities from sent wrappers, find linked ones.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.TransientEntityStore
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties

/** All entities of an Xd type; `securityFilter` keeps the visible ones. */
open class XodusRootEntitySequenceResource<X : XdEntity?, T : DatabaseEntity?>(
    val storeProvider: () -> TransientEntityStore,
    val entityType: XdEntityType<X & Any>,
    val securityFilter: (Any?, Any?) -> Boolean
) {
    /** Stores the sent entity as a new one. */
    @Suppress("UNCHECKED_CAST")
    open fun doCreate(entity: T & Any): T & Any = (entity as DatabaseEntity).save() as (T & Any)
}

/** The children of `parent` in its property. */
open class XodusChildEntitySequenceResource<P : DatabaseEntity, T : DatabaseEntity>(
    val parent: P,
    val property: KMutableProperty1<P, Collection<T>>,
    val meta: MetaData<P, Collection<T>>
) {
    /** Stores the sent entity as a child of the parent (its parent link set before the sent values are applied). */
    @Suppress("UNCHECKED_CAST")
    open fun doCreate(entity: T): T {
        val children = property.get(parent)
        val opposite = (children as? ChildDatabaseEntities<*, *>)?.oppositeName
            ?.let { name -> entity::class.memberProperties.firstOrNull { it.name == name } as? KMutableProperty1<T, P?> }
        return opposite?.let { entity.saveChild(parent, it) } ?: entity.save().also { (children as MutableCollection<T>).add(it) }
    }
}

/** Finds the stored entity a sent wrapper names by its id. */
interface XodusEntityFinder<P : DatabaseEntity, T : DatabaseEntity> {
    fun doFind(parent: P, value: DatabaseEntity, clazz: Class<out T>): T? =
        if (value.provides(jetbrains.gap.resource.Entity::id)) XodusDatabase.wrap(clazz, value.find().boundEntity()!!) else null
}

abstract class ChildLinkSequenceResourceFactory<P : DatabaseEntity, T : DatabaseEntity> : ResourceFactory<P, Collection<T>>
