// Stand-in of the host's single-value resources: an entity served read-only with its sub-resources.
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KProperty1

open class ReadOnlyEntityWithSubResources<T : Entity>(val value: T) {
    /** Answers the entity itself. */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): T = value
}

/** Serves the property's entity value as a resource of its own. */
class SingleValueResourceFactory : ReadOnlyResourceFactory<Any, Any?> {
    override fun getSubResourceForEntity(parent: Any, property: KProperty1<Any, Any?>, filter: ((Any, Any?) -> Boolean)?): Any =
        ReadOnlyEntityWithSubResources(property.get(parent) as? Entity ?: throw NotFoundException())
}
