/*
 * Checks the feedback-form HTTP API of the started host end to end. A form with one allowed origin
 * is created in a fresh project, then fetched by its uuid. Anonymous callers get 404 both for an
 * unknown uuid and for a form whose project the guest cannot create issues in, while basic
 * authentication as the admin reads it. The CORS header echoes only the allowed origin, and an
 * admin path with a wrong password answers 401.
 */
package jetbrains.youtrack.helpdesk

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class HttpTest : HostTest() {
    /**
     * Headers are alternating name and value strings, and the builder's headers() is called only
     * when at least one pair was given; each request uses its own client.
     */
    private fun get(uri: URI, vararg headers: String): HttpResponse<String> = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(uri).apply { if (headers.isNotEmpty()) headers(*headers) }.build(), HttpResponse.BodyHandlers.ofString()
    )

    @Test
    fun `the start serves the public forms by uuid, as the user basic authentication names`() {
        assertEquals(404, get(api.resolve("feedbackForms/no-such-form")).statusCode())

        val project = newProject()
        // The uuid is read inside the same transaction that creates the form, and `!!` fails the
        // test if the form got none.
        val uuid = transactional { XdFeedbackForm.new { parent = project.helpDeskSettings; title = "Support"; allowedOrigins = "https://shop.test" }.uuid!! }
        val form = api.resolve("feedbackForms/$uuid?fields=form(title)")
        // The guest can't create issues in the new project: the form is hidden from it.
        assertEquals(404, get(form).statusCode())
        val admin = auth("admin", "http-test")
        val answer = get(form, "Authorization", admin)
        assertEquals(200, answer.statusCode(), answer.body())
        assertEquals("Support", ObjectMapper().readTree(answer.body())["form"]["title"].asText())
        // CORS answers exactly the origins the forms allow
        val cors = { origin: String -> get(form, "Authorization", admin, "Origin", origin).headers().firstValue("Access-Control-Allow-Origin").orElse(null) }
        assertEquals("https://shop.test", cors("https://shop.test"))
        // An origin not listed in allowedOrigins gets no Access-Control-Allow-Origin header at
        // all, so firstValue is empty and orElse yields null.
        assertEquals(null, cors("https://other.test"))
        val wrong = auth("admin", "wrong")
        // An admin path answers 401 to wrong credentials rather than treating the caller as the
        // guest.
        assertEquals(401, get(api.resolve("admin/feedbackForms"), "Authorization", wrong).statusCode())
    }
}
