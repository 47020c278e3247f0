// Stand-in of the host's single-value resources: an entity served read-only with its sub-resources.
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.start.EntityJson
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KProperty1

open class ReadOnlyEntityWithSubResources<T : Entity>(val value: T) {
    /** Answers the entity itself. */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): T = value

    /** Answers the value found by walking the entity's REST properties along the path; a collection followed by an id picks that element. */
    @GET
    @Path("{path: .+}")
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("path") path: String): Any {
        val segments = path.split('/').filter { it.isNotEmpty() }.iterator()
        var current: Any = value
        while (segments.hasNext()) {
            current = EntityJson.readable(current::class)[segments.next()]?.invoke(current) ?: throw NotFoundException()
            if (current is Iterable<*> && segments.hasNext()) segments.next().let { id -> current = (current as Iterable<*>).firstOrNull { (it as? Entity)?.id == id } ?: throw NotFoundException() }
        }
        return current
    }
}

/** Serves the property's entity value as a resource of its own. */
class SingleValueResourceFactory : ReadOnlyResourceFactory<Any, Any?> {
    override fun getSubResourceForEntity(parent: Any, property: KProperty1<Any, Any?>, filter: ((Any, Any?) -> Boolean)?): Any =
        ReadOnlyEntityWithSubResources(property.get(parent) as? Entity ?: throw NotFoundException())
}
