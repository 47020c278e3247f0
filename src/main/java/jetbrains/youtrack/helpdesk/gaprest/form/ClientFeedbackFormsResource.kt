/*
 * Serves feedback forms under /feedbackForms by uuid, with its own authentication. resolveUser
 * decides who is asking. getElementById finds a form, checks it may be shown, and hands off to a
 * per-form resource. getSubResources lists the segment patterns nested below a form.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.container.ContainerRequestContext

import jetbrains.charisma.service.userService
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.filters.Authenticator
import jetbrains.youtrack.gaprest.filters.CustomAuth
import jetbrains.youtrack.gaprest.filters.CustomAuthResource
import jetbrains.youtrack.gaprest.filters.Segment
import jetbrains.youtrack.gaprest.filters.StringSegment
import jetbrains.youtrack.gaprest.filters.WildcardSegment
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.persistent.security.issueSecurity

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Path("/feedbackForms")
class ClientFeedbackFormsResource : Resource<ClientFeedbackForm>, CustomAuthResource {

    /**
     * Optional: if no bean with this qualifier exists, it stays null and every caller resolves to
     * guest.
     */
    @Autowired(required = false)
    @Qualifier("oAuthTokenAuthenticator")
    var authenticator: Authenticator? = null

    // Falls back to the guest user when there is no authenticator or token resolution fails
    override fun resolveUser(req: ContainerRequestContext): XdUser? {
        // Any Throwable from resolution is swallowed, so an error makes the caller a guest rather
        // than failing the request.
        val user = try {
            authenticator?.resolveUser(req)
        } catch (e: Throwable) {
            null
        }
        return user ?: userService.guest
    }

    // Disabled forms and forms of projects where issues can't be created are reported as not found
    @CustomAuth
    @Path("{id}")
    fun getElementById(@PathParam("id") uuid: String): Any {
        // An unknown uuid also ends in 404.
        val form = XdFeedbackForm.all().filter { it.uuid.eq(uuid) }.firstOrNull() ?: throw NotFoundException()
        val project = form.parent.project
        if (!form.disabled && issueSecurity.canCreateInProject(project)) {
            return ClientFeedbackFormResource(form)
        }
        // This is the same 404 as for a missing uuid, so a caller can't tell a hidden form from an
        // absent one.
        throw NotFoundException()
    }

    override fun getSubResources(): List<List<Segment>> {
        // Wildcards stand where segments vary, as in <id>/form/blocks/<blockId>/projectField.
        val pathToProject = listOf<Segment>(WildcardSegment(), StringSegment("form"), StringSegment("blocks"), WildcardSegment(), StringSegment("projectField"))
        // Appending extends the path: projectField/bundle here, and projectField/bundle/values in
        // the list below.
        val pathToBundle = pathToProject + StringSegment("bundle")

        val pathToSubmit = listOf<Segment>(WildcardSegment(), StringSegment("submit"))
        val pathToSimilar = listOf<Segment>(WildcardSegment(), StringSegment("similar"))

        return listOf(
                pathToProject,
                pathToBundle,
                pathToBundle + StringSegment("values"),
                pathToSubmit,
                pathToSimilar
        )
    }
}
