// Stand-in of the host's REST request filters: the current request, custom authentication of resources, and their markers.
package jetbrains.youtrack.gaprest.filters

import jetbrains.youtrack.core.persistent.user.XdUser
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext

private val currentRequest = ThreadLocal<HttpServletRequest?>()

/** The HTTP request the current thread serves; set by the HTTP layer. */
var gapRequest: HttpServletRequest?
    @JvmName("gapRequest") get() = currentRequest.get()
    set(value) = currentRequest.set(value)

fun getGapRequest(): HttpServletRequest? = gapRequest

/** Marks resource methods whose user comes from the resource's own `resolveUser`. */
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomAuth

/** Marks resource methods that run in a read-only transaction. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ReadonlyTransactional

interface Authenticator {
    fun resolveUser(req: ContainerRequestContext): XdUser?
}

/** A resource that authenticates its requests itself, also for the sub-resource paths it lists. */
interface CustomAuthResource {
    fun resolveUser(req: ContainerRequestContext): XdUser?
    fun getSubResources(): List<List<Segment>> = emptyList()
}

/** One segment of a sub-resource path. */
abstract class Segment {
    abstract fun matches(segment: String): Boolean
}

class StringSegment(val value: String) : Segment() {
    override fun matches(segment: String) = segment == value
}

class WildcardSegment : Segment() {
    override fun matches(segment: String) = true
}
