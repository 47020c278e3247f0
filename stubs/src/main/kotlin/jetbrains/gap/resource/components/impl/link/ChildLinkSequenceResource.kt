// Stand-in of the host's link collection resource: the linked entities of a parent's property.
package jetbrains.gap.resource.components.impl.link

import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusEntityFinder
import jetbrains.youtrack.gaprest.db.util.find
import javax.ws.rs.NotFoundException
import kotlin.reflect.KMutableProperty1

open class ChildLinkSequenceResource<P : DatabaseEntity, T : DatabaseEntity>(
    val parent: P,
    val property: KMutableProperty1<P, Collection<T>>,
    val meta: MetaData<P, Collection<T>>
) : SequenceGetter<T> {
    override fun getAll(): Sequence<T> = property.get(parent).asSequence()

    override fun getElementResource(element: T): Any = element

    /** The stored entity a sent value names: through the resource's own finder when it has one. */
    @Suppress("UNCHECKED_CAST")
    open fun doFind(value: T): T =
        if (this is XodusEntityFinder<*, *>) (this as XodusEntityFinder<P, T>).doFind(parent, value, value.javaClass) ?: throw NotFoundException()
        else value.find()
}
