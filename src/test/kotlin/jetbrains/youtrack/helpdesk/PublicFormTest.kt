/*
 * Drives the public feedback-form endpoints over HTTP against the started host. `desk` builds a
 * help-desk project from the template, puts the guest on its team and returns the project's
 * default form, optionally changed by `init`. `send` issues a GET, or a POST when a body is given,
 * under feedbackForms/, and `submit` wraps a form's JSON and files in a multipart request to its
 * submit endpoint. Tests cover reading forms and block sub-resources, ticket creation,
 * similar-issue search, captcha, choosing the reporter, required fields and attachment limits.
 * System properties are set only for the duration of a block through `withProperties`.
 */
package jetbrains.youtrack.helpdesk

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.*
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.youtrack.api.notifications.notificationService
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.helpdesk.persistent.*
import jetbrains.youtrack.helpdesk.templates.helpdeskProjectTemplate
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.start.Host
import kotlinx.dnq.query.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PublicFormTest : HostTest() {
    /**
     * Basic credentials for the admin, using the password HostTest sets before starting HTTP.
     */
    private val admin = auth("admin", "http-test")

    /** A help-desk project whose team the guest is in, and its default form. */
    private fun desk(init: XdFeedbackForm.() -> Unit = {}): Pair<XdProject, XdFeedbackForm> {
        // This counter is separate from HostTest's, and the "PUB" prefix keeps these short names
        // apart from the "P" names of newProject.
        val n = counter.incrementAndGet()
        // The template's builder also creates the default form; `defaultForm!!` fails if there is
        // none.
        val project = transactional { helpdeskProjectTemplate.getProjectBuilder().apply { name = "Public desk $n"; shortName = "PUB$n"; leader = Host.admin }.buildProject() }
        return transactional {
        // The guest joins the team so anonymous requests can reach the form. `init` runs in the
        // same transaction, so its changes are saved together with the guest's membership.
        project.team.users.add(XdUser.findUser(XdUser.GUEST_LOGIN)!!)
        project to project.helpDeskSettings.defaultForm!!.apply(init)
    } }

    /**
     * Without a body the builder keeps its default GET; the content type and the Authorization
     * header are added only when given.
     */
    private fun send(path: String, body: HttpRequest.BodyPublisher?, type: String? = null, user: String? = null): HttpResponse<String> =
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(api.resolve("feedbackForms/$path")).apply {
            if (body != null) POST(body)
            type?.let { header("Content-Type", it) }
            user?.let { header("Authorization", it) }
        }.build(), HttpResponse.BodyHandlers.ofString())

    /**
     * The first part, named feedbackForm, carries the JSON, and file i becomes part "file<i>" with
     * filename "f<i>.txt". The bytes are turned back into text, so only plain ASCII files pass
     * through unchanged.
     */
    private fun submit(form: XdFeedbackForm, json: String, vararg files: ByteArray, user: String? = null): HttpResponse<String> {
        val parts = listOf("Content-Disposition: form-data; name=\"feedbackForm\"\r\nContent-Type: application/json\r\n\r\n$json") +
            files.mapIndexed { i, bytes -> "Content-Disposition: form-data; name=\"file$i\"; filename=\"f$i.txt\"\r\n\r\n${String(bytes)}" }
        // Every part starts with "--b0undary" and a CRLF, and "--b0undary--" closes the body; one
        // file therefore gives two opening delimiters and one closing one.
        val body = parts.joinToString("") { "--b0undary\r\n$it\r\n" } + "--b0undary--\r\n"
        return send("${form.uuidOf()}/submit?fields=id,idReadable,notificationSent", HttpRequest.BodyPublishers.ofString(body), "multipart/form-data; boundary=b0undary", user)
    }

    /**
     * Reads the uuid in a transaction; `!!` fails if the form has none.
     */
    private fun XdFeedbackForm.uuidOf() = transactional { uuid!! }
    private fun HttpResponse<String>.json(): JsonNode = ObjectMapper().readTree(body())
    private fun tickets(project: XdProject) = transactional { XdIssue.filter { it.project eq project }.size() }
    /**
     * Properties are cleared in `finally`, even when the block throws, so they cannot leak into
     * other tests; earlier values are not restored.
     */
    private fun <T> withProperties(vararg values: Pair<String, String>, block: () -> T): T = try {
        values.forEach { (k, v) -> System.setProperty(k, v) }
        block()
    } finally {
        values.forEach { System.clearProperty(it.first) }
    }

    @Test
    fun `the form answers its title and blocks in order, and hides when unknown, disabled or not open to the caller`() {
        // Moving the summary block to ordinal 9 shows that blocks come back sorted by ordinal and
        // not by creation order.
        val (project, form) = desk { blocks.toList().single { it is XdSummaryFeedbackFormBlock }.ordinal = 9 }
        val answer = send("${form.uuidOf()}?fields=form(title,blocks(ordinal,projectField(field(name))))", null)
        assertEquals(200, answer.statusCode(), answer.body())
        // counter.get() is the number desk just used, because nothing else increments the counter
        // in between.
        assertEquals("Public desk ${counter.get()} Feedback", answer.json()["form"]["title"].asText())
        assertEquals(listOf(0 to null, 2 to null, 3 to "Priority", 4 to "Type", 9 to null),
            answer.json()["form"]["blocks"].map { it["ordinal"].asInt() to it["projectField"]?.get("field")?.get("name")?.asText() })
        assertEquals(404, send("no-such-uuid", null).statusCode())
        transactional { project.team.users.remove(XdUser.findUser(XdUser.GUEST_LOGIN)!!) }
        // Once the guest is off the team, an anonymous caller gets 404 and not an authentication
        // error.
        assertEquals(404, send(form.uuidOf(), null).statusCode())
        transactional { form.disabled = true }
        // A disabled form answers 404 even to the admin.
        assertEquals(404, send(form.uuidOf(), null, user = admin).statusCode())
    }

    @Test
    fun `the guest reads a field block's values by the form's sub-resource path, an unknown block answers 404`() {
        val (_, form) = desk()
        // The block id is that of the field block whose project field is Type.
        val type = transactional { form.blocks.toList().filterIsInstance<XdCustomFieldFeedbackBlock>().single { it.projectField.prototype == issueType.prototype }.xdId }
        val path = "${form.uuidOf()}/form/blocks/$type/projectField/bundle/values?fields=name"
        // A sub-resource path takes the form's own authentication: wrong credentials fall back to the guest.
        val values = send(path, null, user = auth("admin", "wrong"))
        assertEquals(200, values.statusCode(), values.body())
        assertEquals(listOf("Question", "Incident", "Problem", "Task"), values.json().map { it["name"].asText() })
        // Replacing the block id with one that names no block gives 404.
        assertEquals(404, send(path.replace(type, "0-0"), null).statusCode())
    }

    @Test
    fun `a guest's submit creates a reported ticket with its fields and files, and mails the new reporter`() {
        // An attachments block with maxSize 0 is needed for files to be accepted at all; the
        // submit runs with mail.from set and must report notificationSent.
        val (project, form) = desk { blocks.add(XdAttachmentsFeedbackBlock.new { ordinal = 5; maxSize = 0 }) }
        val email = "customer${counter.incrementAndGet()}@example.com"
        val answer = withProperties("mail.from" to "desk@example.com") {
            // Two files of 2 and 3 bytes must come back as attachments f0.txt of 2 bytes and
            // f1.txt of 3 bytes.
            submit(form, """{"summary":"Printer on fire","email":"$email","fields":[{"name":"Type","value":{"name":"Incident"}}]}""", "ab".toByteArray(), "cde".toByteArray())
        }
        assertEquals(200, answer.statusCode(), answer.body())
        assertTrue(answer.json()["notificationSent"].asBoolean())
        transactional {
            val ticket = XdIssue.filter { it.project eq project }.toList().single()
            assertEquals(ticket.xdId, answer.json()["id"].asText())
            // The project is fresh, so its first ticket is numbered 1.
            assertEquals("${project.shortName}-1", answer.json()["idReadable"].asText())
            assertTrue(ticket.isReported)
            assertEquals(email, ticket.reporter.email)
            // The Type value given in the form's fields list is stored on the ticket.
            assertEquals("Incident", (project.fields.toList().first { it.prototype == issueType.prototype } as XdBundleProjectCustomField)
                .prototype.getValues(ticket).map { (it as XdField).name }.single())
            assertEquals(listOf("f0.txt" to 2L, "f1.txt" to 3L), ticket.attachments.toList().map { it.name to it.size }.sortedBy { it.first })
        }
        // The new reporter's address must appear among the recipients of some mail in the outbox.
        assertTrue(notificationService.outbox.any { email in it.to })
    }

    @Test
    fun `similar issues are found for forms with a similar block, others refuse`() {
        val (_, form) = desk()
        // The word is unique per run, so the search can match only the ticket created here.
        val word = "zyx${counter.incrementAndGet()}wvu"
        assertEquals(200, submit(form, """{"summary":"Broken $word","email":"s$word@example.com"}""").statusCode())
        val search = HttpRequest.BodyPublishers.ofString("""{"summary":"$word again"}""")
        // Without a similar-entities block the search endpoint answers 403.
        assertEquals(403, send("${form.uuidOf()}/similar", search, "application/json").statusCode())
        transactional { form.blocks.add(XdSimilarEntitiesFeedbackFormBlock.new { ordinal = 5 }) }
        val found = send("${form.uuidOf()}/similar?fields=summary", search, "application/json")
        assertEquals(listOf("Broken $word"), found.json().map { it["summary"].asText() }, found.body())
    }

    @Test
    fun `a captcha form takes one valid token once, answers invalid_captcha otherwise, and is refused without captcha keys`() {
        val (project, form) = desk { useCaptcha = true }
        // A token is the nonce, a dot, and the hex HMAC-SHA256 of the nonce, keyed with the same
        // value given to captcha.privateKey below.
        fun token(nonce: String) = "$nonce." + Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("secret".toByteArray(), "HmacSHA256")) }
            .doFinal(nonce.toByteArray()).joinToString("") { "%02x".format(it) }
        // A fresh nonce, so the token has not been used before.
        val good = token("n${counter.incrementAndGet()}")
        withProperties("captcha.publicKey" to "public", "captcha.privateKey" to "secret") {
            assertEquals("public", send("${form.uuidOf()}?fields=form(captchaPublicKey)", null).json()["form"]["captchaPublicKey"].asText())
            // A forged token, a good token, then the same good token again must answer 403, 200
            // and 403: a valid token is accepted only once.
            listOf("forged.00", good, good).map { submit(form, """{"summary":"S","email":"c@example.com","captchaToken":"$it"}""") }
                .zip(listOf(403, 200, 403)).forEach { (answer, status) ->
                    assertEquals(status, answer.statusCode(), answer.body())
                    if (status == 403) assertEquals("invalid_captcha", answer.json()["error"].asText())
                }
        }
        // After the captcha properties are cleared, even a correctly formed token is refused, with
        // the localized message saying captcha is deactivated.
        val refused = submit(form, """{"summary":"S","email":"c@example.com","captchaToken":"${token("other")}"}""")
        assertNotEquals(200, refused.statusCode())
        assertTrue(refused.body().contains(Localization.captchaDeactivatedError.localizedMessage), refused.body())
        // Only the single accepted captcha submit created a ticket.
        assertEquals(1, tickets(project))
    }

    @Test
    fun `the reporter is the agent's pick, the signed-in user, or else the request is refused`() {
        val (project, form) = desk()
        val n = counter.incrementAndGet()
        val member = transactional {
            // The member has a password and an e-mail and is on the team, but is not one of the
            // desk's agents.
            XdUser.new { login = "public-member-$n"; email = "m$n@example.com" }.also { PasswordGenerator.setFor(it, "pw"); project.team.users.add(it) }
        }
        // The customer is only an id, with no e-mail or password; the on-behalf request names the
        // reporter by that id.
        val customer = transactional { XdUser.new { login = "public-customer-$n" }.xdId }
        val onBehalf = """{"summary":"S","reporter":{"id":"$customer"}}"""
        // A signed-in non-agent may not file a ticket for someone else, so 403.
        assertEquals(403, submit(form, onBehalf, user = auth(member.loginOf(), "pw")).statusCode())
        transactional { project.helpDeskSettings.agents.add(Host.admin) }
        assertEquals(200, submit(form, onBehalf, user = admin).statusCode())
        // With no reporter and no e-mail, a signed-in caller becomes the reporter.
        assertEquals(200, submit(form, """{"summary":"Mine"}""", user = auth(member.loginOf(), "pw")).statusCode())
        // An anonymous request with neither a reporter nor an e-mail is refused with 400.
        assertEquals(400, submit(form, """{"summary":"Nobody"}""").statusCode())
        transactional {
            // Only one ticket per summary was created, so mapping summaries to reporter logins
            // loses nothing.
            val reporters = XdIssue.filter { it.project eq project }.toList().associate { it.summary to it.reporter.login }
            assertEquals(mapOf("S" to "public-customer-$n", "Mine" to member.login), reporters)
        }
    }

    private fun XdUser.loginOf() = transactional { login }

    @Test
    fun `a required form field left empty creates nothing, a filled one passes`() {
        val (project, form) = desk()
        // Making Type non-empty turns it into a required form field.
        val type = transactional { (project.fields.toList().first { it.prototype == issueType.prototype } as XdBundleProjectCustomField).apply { canBeEmpty = false } }
        val byDefault = submit(form, """{"summary":"S","email":"r@example.com"}""").json()["id"].asText()
        // Even without a Type in the request, the field's default value fills it, so the first
        // submit still succeeds.
        assertEquals("Question", transactional { (type.prototype.getValue(XdIssue.tryFindById(byDefault)!!) as XdField).name })
        // With the defaults cleared, a submit without Type answers 400 and the ticket count stays
        // at 1.
        transactional { type.defaultValues.clear() }
        val missing = submit(form, """{"summary":"S","email":"r@example.com"}""")
        assertEquals(400, missing.statusCode(), missing.body())
        assertEquals(1, tickets(project))
        assertEquals(200, submit(form, """{"summary":"S","email":"r@example.com","fields":[{"name":"Type","value":{"name":"Task"}}]}""").statusCode())
    }

    @Test
    fun `files share the host's limit when the block says 0, and need an attachments block`() {
        val (project, form) = desk()
        val json = """{"summary":"S","email":"f@example.com"}"""
        // A file sent to a form without an attachments block is refused with 403.
        assertEquals(403, submit(form, json, "x".toByteArray()).statusCode())
        transactional { form.blocks.add(XdAttachmentsFeedbackBlock.new { ordinal = 5; maxSize = 0 }) }
        // With the block's maxSize at 0 the host limit of 6 applies to the files together: one
        // 4-byte file passes, while two of them make 8 bytes and get 400.
        withProperties("upload.maxSize" to "6") {
            assertEquals(200, submit(form, json, "abcd".toByteArray()).statusCode())
            assertEquals(400, submit(form, json, "abcd".toByteArray(), "efgh".toByteArray()).statusCode())
        }
        // Only the one accepted submit created a ticket.
        assertEquals(1, tickets(project))
    }

    /**
     * Shared by every test in this class and kept apart from HostTest's counter.
     */
    companion object {
        private val counter = AtomicInteger()
    }
}
