/*
 * Handles a POST carrying a signed issue token in the sign query parameter and answers with a
 * redirect. Through the custom auth hook, resolveUser first parses that token to choose the
 * request user, which landing then reads as the logged-in user. Guests are sent to the issue page
 * or the base URL. Signed-in users with an issue go through reporter verification to a Hub auth
 * URL.
 */
package jetbrains.youtrack.helpdesk.gaprest

import javax.ws.rs.BadRequestException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.QueryParam
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.filters.CustomAuth
import jetbrains.youtrack.gaprest.filters.CustomAuthResource
import jetbrains.youtrack.helpdesk.service.helpdeskReporterService
import jetbrains.youtrack.security.EntitySigningService
import jetbrains.youtrack.security.MalformedSignatureException
import jetbrains.youtrack.security.entitySigningService
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.service.userService

import mu.KLogging

import org.springframework.stereotype.Service

@Service
@Path("reporterLanding")
open class ReporterLandingResource : Resource<Entity>, CustomAuthResource {

    companion object : KLogging()

    @Context
    private lateinit var args: UriInfo

    @POST
    @CustomAuth
    fun landing(@QueryParam("sign") token: String): RedirectResponse {
        val user = loggedInUser
        if (user.isGuest) {
            // For guests, a token that has expired or belongs to a deleted user is still accepted;
            // any parse failure is logged and leaves the issue null, which sends the guest to the
            // base URL.
            var issue: XdIssue? = try {
                entitySigningService.parseExpiredOrDeletedUserSignature<XdIssue>(token, XdIssue).second
            } catch (t: Throwable) {
                logger.warn("Reporter landing resource accessed with expired token", t)
                null
            }
            return RedirectResponse(getUrlOrBaseUrl(issue), getUrlOrBaseUrl(issue), false)
        } else {
            var (_, issue) = try {
                entitySigningService.parseSign<XdIssue>(token, XdIssue)
            } catch (t: Throwable) {
                logger.warn("Failed to parse entity signature for reporter landing resource", t)
                // On failure the result falls back to the guest with no issue, so the check below
                // redirects to the base URL.
                EntitySigningService.EntitySignInfo(userService.guest, null)
            }
            return if (issue != null) {
                val userId = user.xdId
                // Verification may return a different user after a merge, and the Hub auth URL is
                // built for that returned user.
                val realReporter = helpdeskReporterService.onReporterEmailVerified(user)
                if (realReporter.xdId != userId) {
                    logger.info("Merged reporter from $userId to ${realReporter.xdId}")
                }
                val url = helpdeskReporterService.createHubAuthUrl(realReporter, issue)
                RedirectResponse(url, getUrlOrBaseUrl(issue), true)
            } else {
                RedirectResponse(xdNotificationsConfig.baseUrl, xdNotificationsConfig.baseUrl, false)
            }
        }
    }

    private fun getUrlOrBaseUrl(issue: XdIssue?): String {
        if (issue != null) {
            // For example, issue ABC-1 yields the base URL followed by /issue/ABC-1.
            return xdNotificationsConfig.baseUrl + "/issue/" + issue.idReadable
        }
        return xdNotificationsConfig.baseUrl
    }

    override fun resolveUser(req: ContainerRequestContext): XdUser {
        try {
            val signArgument = args.queryParameters["sign"]
            // A missing sign parameter throws BadRequestException, which the catch below does not
            // handle; only a malformed signature falls back to the guest user.
            val token = signArgument?.firstOrNull() ?: throw BadRequestException("Sign parameter is required")
            return entitySigningService.parseSign<XdIssue>(token, XdIssue).user
        } catch (e: MalformedSignatureException) {
            return userService.guest
        }
    }
}
