// Stand-in of the host's HTTP server: Jersey on Grizzly's servlet container under /api, with users, transactions, errors and CORS.
package jetbrains.youtrack.start

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.api.workflow.exceptions.WorkflowException
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.gaprest.filters.Authenticator
import jetbrains.youtrack.gaprest.filters.CustomAuth
import jetbrains.youtrack.gaprest.filters.CustomAuthResource
import jetbrains.youtrack.gaprest.filters.gapRequest
import kotlinx.dnq.RequiredPropertyUndefinedException
import mu.KLogging
import org.glassfish.grizzly.filterchain.BaseFilter
import org.glassfish.grizzly.filterchain.FilterChainBuilder
import org.glassfish.grizzly.filterchain.FilterChainContext
import org.glassfish.grizzly.filterchain.FilterChainEvent
import org.glassfish.grizzly.filterchain.NextAction
import org.glassfish.grizzly.http.HttpEvents
import org.glassfish.grizzly.http.server.AddOn
import org.glassfish.grizzly.http.server.HttpServer
import org.glassfish.grizzly.http.server.HttpServerFilter
import org.glassfish.grizzly.http.server.NetworkListener
import org.glassfish.grizzly.servlet.WebappContext
import org.glassfish.jersey.media.multipart.MultiPartFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.ServerProperties
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.beans.BeanWrapperImpl
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.stereotype.Component
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.URI
import java.util.Base64
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletOutputStream
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.WriteListener
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.HttpServletResponseWrapper
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.Path
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider
import org.springframework.context.ApplicationContext

object Http : KLogging() {
    /** Serves every `@Path` bean and registers every `@Provider` bean of the context; `port` 0 takes a free one. */
    fun start(context: ApplicationContext, port: Int): Pair<HttpServer, URI> {
        val resources = context.getBeansWithAnnotation(Path::class.java).values.toList()
        val config = ResourceConfig().apply {
            register(MultiPartFeature::class.java)
            resources.forEach { register(it) }
            context.getBeansWithAnnotation(Provider::class.java).values.forEach { register(it) }
            register(EntityJsonProvider())
            register(HostExceptionMapper())
            register(UserFilter(resources))
            register(CorsFilter(context))
            property(ServerProperties.WADL_FEATURE_DISABLE, true)
            property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true)
        }
        val server = HttpServer()
        val listener = NetworkListener("api", "127.0.0.1", port)
        server.addListener(listener)
        listener.registerAddOn(NoUpgradeAddOn)
        val webapp = WebappContext("host", "")
        webapp.addFilter("transaction", TransactionFilter()).apply {
            addMappingForUrlPatterns(null, "/api/*")
            setAsyncSupported(true)
        }
        webapp.addServlet("jersey", ServletContainer(config)).apply {
            addMapping("/api/*")
            setAsyncSupported(true)
            setLoadOnStartup(1)
        }
        webapp.deploy(server)
        server.start()
        return server to URI("http://127.0.0.1:${listener.port}/api/")
    }

    /** The user named by HTTP basic authentication when the password matches; null without credentials. */
    fun basicAuthUser(header: String?): XdUser? {
        if (header == null || !header.startsWith("Basic ", ignoreCase = true)) return null
        val credentials = runCatching { String(Base64.getDecoder().decode(header.substring(6).trim())) }.getOrDefault("").split(":", limit = 2)
        return XdUser.findUser(credentials[0])?.takeIf { !it.banned && PasswordGenerator.matches(it, credentials.getOrElse(1) { "" }) }
            ?: throw NotAuthorizedException("Wrong login or password", "Basic realm=\"host\"")
    }

    fun errorResponse(status: Int, message: String?): Response = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(ApiError((Response.Status.fromStatusCode(status)?.reasonPhrase ?: "error").lowercase().replace(' ', '_'), message ?: "")).build()
}

/** Serves requests that ask for a protocol upgrade (as Java's HTTP client does) as plain HTTP/1.1 with their body. */
private object NoUpgradeAddOn : AddOn {
    override fun setup(listener: NetworkListener, builder: FilterChainBuilder) {
        builder.add(builder.indexOfType(HttpServerFilter::class.java) + 1, object : BaseFilter() {
            override fun handleEvent(ctx: FilterChainContext, event: FilterChainEvent): NextAction {
                if (event is HttpEvents.IncomingHttpUpgradeEvent) event.httpHeader.apply { setIgnoreContentModifiers(false); upgradeDC.recycle() }
                return ctx.invokeAction
            }
        })
    }
}

/** The host's token authenticator, plainly: the user named by basic authentication. */
@Component("oAuthTokenAuthenticator")
class BasicAuthenticator : Authenticator {
    override fun resolveUser(req: ContainerRequestContext): XdUser? = Http.basicAuthUser(req.getHeaderString(HttpHeaders.AUTHORIZATION))
}

/**
 * Runs each request in one transaction with the request known to `gapRequest`; an error answer rolls it back, and nothing is sent
 * before the commit. A commit the store refuses (a broken constraint, a required property left empty) answers 400.
 */
class TransactionFilter : Filter {
    private class Rollback : RuntimeException()

    override fun doFilter(req: ServletRequest, resp: ServletResponse, chain: FilterChain) {
        val request = req as HttpServletRequest
        val response = resp as HttpServletResponse
        val buffered = BufferedResponse(response)
        gapRequest = request
        try {
            try {
                transactional {
                    chain.doFilter(request, buffered)
                    if (buffered.statusCode >= 400) throw Rollback()
                }
            } catch (_: Rollback) {
            } catch (e: ConstraintsValidationException) {
                buffered.replace(HostExceptionMapper().toResponse(e))
            } catch (e: RequiredPropertyUndefinedException) {
                buffered.replace(HostExceptionMapper().toResponse(e))
            }
            buffered.sendTo(response)
        } finally {
            gapRequest = null
            principalManager.setPrincipal(null)
        }
    }
}

/** Keeps the body and status until the transaction is over; headers go straight through. */
private class BufferedResponse(response: HttpServletResponse) : HttpServletResponseWrapper(response) {
    private val body = ByteArrayOutputStream()
    private var writer: PrintWriter? = null
    var statusCode = 200
        private set

    private val stream = object : ServletOutputStream() {
        override fun write(b: Int) = body.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = body.write(b, off, len)
        override fun isReady() = true
        override fun setWriteListener(listener: WriteListener?) = throw UnsupportedOperationException()
    }

    /**
     * Unlike the servlet API, which throws IllegalStateException when one response uses both
     * getOutputStream and getWriter, this wrapper hands out both, and both write into the same
     * buffered body; the writer is flushed only in sendTo.
     */
    override fun getOutputStream(): ServletOutputStream = stream
    override fun getWriter(): PrintWriter = writer ?: PrintWriter(OutputStreamWriter(body, characterEncoding)).also { writer = it }
    override fun setStatus(sc: Int) { statusCode = sc }
    @Deprecated("Deprecated in Java")
    override fun setStatus(sc: Int, sm: String?) { statusCode = sc }
    override fun getStatus() = statusCode
    /**
     * The servlet API's sendError commits the response and clears the buffer for an error page;
     * here both overloads only record the status, so the body written so far stays and
     * TransactionFilter reads the code afterwards to roll back.
     */
    override fun sendError(sc: Int) { statusCode = sc }
    override fun sendError(sc: Int, msg: String?) { statusCode = sc }
    /**
     * The servlet API commits the response on flushBuffer; here nothing reaches the client and
     * isCommitted stays false, so resetBuffer never throws IllegalStateException as it would on a
     * committed response.
     */
    override fun flushBuffer() {}
    override fun isCommitted() = false
    override fun resetBuffer() = body.reset()
    override fun reset() {
        super.reset()
        body.reset()
        statusCode = 200
    }

    /** Drops what was written and answers the error instead. */
    fun replace(error: Response) {
        reset()
        statusCode = error.status
        contentType = MediaType.APPLICATION_JSON
        body.write(EntityJson.mapper.writeValueAsBytes(EntityJson.write(error.entity)))
    }

    fun sendTo(response: HttpServletResponse) {
        writer?.flush()
        response.status = statusCode
        if (body.size() > 0) response.outputStream.write(body.toByteArray())
    }
}

/**
 * Runs the request as the user a `CustomAuthResource` resolves when the root's method for the path is `@CustomAuth` or the path
 * is one of the root's sub-resources, else as the basic-auth user, else as the guest.
 */
@PreMatching
class UserFilter(private val resources: List<Any>) : ContainerRequestFilter {
    private fun template(path: String) = path.trim('/').replace(Regex("\\{[^}]*}"), "[^/]+")

    private val roots = resources.map { resource ->
        Regex(template(AnnotationUtils.findAnnotation(resource.javaClass, Path::class.java)!!.value) + "(/.*)?") to resource
    }

    /** The paths under each custom-auth root whose methods are `@CustomAuth`. */
    private val customAuthPaths = resources.filterIsInstance<CustomAuthResource>().associateWith { root ->
        root.javaClass.methods.filter { AnnotationUtils.findAnnotation(it, CustomAuth::class.java) != null }
            .map { Regex(template(AnnotationUtils.findAnnotation(it, Path::class.java)?.value ?: "")) }
    }

    override fun filter(request: ContainerRequestContext) {
        val path = request.uriInfo.path.trim('/')
        val (pattern, root) = roots.filter { it.first.matches(path) }.maxByOrNull { it.first.pattern.length } ?: (null to null)
        principalManager.setPrincipal(
            if (root is CustomAuthResource && customAuth(root, pattern!!.matchEntire(path)!!.groupValues[1].trim('/'))) root.resolveUser(request)
            else Http.basicAuthUser(request.getHeaderString(HttpHeaders.AUTHORIZATION))
        )
    }

    private fun customAuth(root: CustomAuthResource, rest: String): Boolean {
        val segments = if (rest.isEmpty()) emptyList() else rest.split('/')
        return customAuthPaths.getValue(root).any { it.matches(rest) } ||
            root.getSubResources().any { sub -> sub.size == segments.size && sub.zip(segments).all { (segment, value) -> segment.matches(value) } }
    }
}

/** Lets the origins the feedback forms allow (the plug-in's `helpdeskFormOriginsProvider`) call the API from a browser. */
@PreMatching
class CorsFilter(private val context: ApplicationContext) : ContainerRequestFilter, ContainerResponseFilter {
    @Suppress("UNCHECKED_CAST")
    private fun allowed(origin: String?): Boolean = origin != null &&
        origin in (BeanWrapperImpl(context.getBean("helpdeskFormOriginsProvider")).getPropertyValue("helpdeskFormAllowedOrigins") as Set<String>)

    override fun filter(request: ContainerRequestContext) {
        if (request.method == "OPTIONS" && request.getHeaderString("Access-Control-Request-Method") != null && allowed(request.getHeaderString("Origin"))) {
            request.abortWith(Response.ok().build())
        }
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        val origin = request.getHeaderString("Origin")
        if (!allowed(origin)) return
        response.headers.apply {
            putSingle("Access-Control-Allow-Origin", origin)
            putSingle("Access-Control-Allow-Credentials", "true")
            add("Vary", "Origin")
            if (request.method == "OPTIONS") {
                putSingle("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS")
                request.getHeaderString("Access-Control-Request-Headers")?.let { putSingle("Access-Control-Allow-Headers", it) }
            }
        }
    }
}

/** Web errors keep their status; a localized bad request, a refused change, a workflow rule or a required property left empty answer 400; anything else 500. */
class HostExceptionMapper : ExceptionMapper<Throwable> {
    override fun toResponse(e: Throwable): Response = when (e) {
        is WebApplicationException -> Response.fromResponse(e.response).type(MediaType.APPLICATION_JSON_TYPE)
            .entity(Http.errorResponse(e.response.status, e.message).entity).build()
        is ConstraintsValidationException -> Http.errorResponse(400, e.causes.joinToString("; ") { it.displayMessage })
        is WorkflowException, is RequiredPropertyUndefinedException -> Http.errorResponse(400, e.message)
        else -> {
            Http.logger.error(e) { "Request failed" }
            Http.errorResponse(500, e.message ?: e.javaClass.simpleName)
        }
    }
}
