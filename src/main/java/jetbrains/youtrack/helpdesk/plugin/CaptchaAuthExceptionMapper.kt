/*
 * Turns a CaptchaAuthException raised during a REST call into an HTTP 403 JSON response. The body
 * is an ApiError that carries the code "invalid_captcha" and the exception's message.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.api.ring.CaptchaAuthException
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import org.springframework.stereotype.Component
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

@Component@Provider
class CaptchaAuthExceptionMapper : YouTrackGapExceptionMapper, ExceptionMapper<CaptchaAuthException> {

    companion object {
        const val INVALID_CAPTCHA = "invalid_captcha"
    }

    override fun toResponse(exception: CaptchaAuthException): Response {
        // An exception without a message still gets a readable body, through this fixed fallback
        // text.
        val exMessage = exception.message ?: "unknown CAPTCHA error"
        return jsonResponse(403).entity(
                ApiError(INVALID_CAPTCHA, exMessage)
        ).build()
    }
}
