// Stand-in of the host's store-backed REST collection resources: list, create, update and delete entities, find linked ones.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.gaprest.TransientEntityStore
import jetbrains.youtrack.gaprest.db.ChildDatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.db.util.saveChild
import jetbrains.youtrack.start.EntityJsonProvider
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.toList
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties

/**
 * All entities of an Xd type as their REST class; `securityFilter` keeps the visible ones. Every call first runs the
 * resource's own `assertAccess()`, where it has one; create, update and delete ask the entity's own update access, and the answer
 * shows the entity as flushed.
 */
open class XodusRootEntitySequenceResource<X : XdEntity?, T : DatabaseEntity?>(
    val storeProvider: () -> TransientEntityStore,
    val entityType: XdEntityType<X & Any>,
    val securityFilter: (Any?, Any?) -> Boolean
) {
    private val restClass by lazy { XodusDatabase.restClassOf(entityType) }

    private fun access() = try {
        javaClass.methods.firstOrNull { it.name == "assertAccess" && it.parameterCount == 0 }?.invoke(this)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    @Suppress("UNCHECKED_CAST")
    private fun read(body: InputStream) = EntityJsonProvider().readFrom(restClass as Class<Any>, null, null, MediaType.APPLICATION_JSON_TYPE, null, body)

    private fun stored(id: String) = XodusDatabase.wrap(restClass, (entityType.tryFindById(id) ?: throw NotFoundException("$id not found")).entity)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<DatabaseEntity> {
        access()
        return entityType.all().toList().map { XodusDatabase.wrap(restClass, it.entity) }.filter { securityFilter(null, it) }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Suppress("UNCHECKED_CAST")
    fun create(body: InputStream): DatabaseEntity {
        access()
        return XodusDatabase.wrap(restClass, doCreate(read(body) as (T & Any)).boundEntity()!!).apply { assertUpdateAccess(); flush() }
    }

    @POST
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(@PathParam("id") id: String, body: InputStream): DatabaseEntity {
        access()
        return stored(id).apply { assertUpdateAccess(); updateFrom(read(body) as DatabaseEntity); flush() }
    }

    @DELETE
    @Path("{id}")
    fun delete(@PathParam("id") id: String) {
        access()
        stored(id).apply { assertUpdateAccess() }.delete()
    }

    /** Stores the sent entity as a new one. */
    open fun doCreate(entity: T & Any): T & Any = entity.save()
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
