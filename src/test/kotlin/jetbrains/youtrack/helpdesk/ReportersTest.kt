/*
 * Checks the help-desk reporter service against a running host: reporter users made from e-mail
 * addresses, signed landing URLs and the reporterLanding HTTP endpoint, merging a reporter into a
 * verified account with the same e-mail, the two reporters providers, the reporter role and the
 * mails sent to reporters. The helpers create users, issues and help-desk projects, each in its
 * own transaction, and use random logins so tests sharing one database do not collide. Data is
 * committed in one transaction and checked in a later one, so assertions see stored state. Tests
 * that change shared state, such as the fixed clock or a named group, undo it in finally blocks.
 */
package jetbrains.youtrack.helpdesk

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistent.security.ringApi
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.heldesk.HelpdeskChannel
import jetbrains.youtrack.api.heldesk.ProjectReportersProviderContainer
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.misc.SignatureDuration
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.helpdesk.notifications.analysis.HelpdeskReason
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.reporter.DefaultProjectReportersProvider
import jetbrains.youtrack.helpdesk.reporter.ProdProjectReportersProvider
import jetbrains.youtrack.helpdesk.reporter.ProjectReportersProviderContainerImpl
import jetbrains.youtrack.helpdesk.reporter.ReporterRoleConfiguration
import jetbrains.youtrack.helpdesk.service.HelpdeskReporterServiceImpl
import jetbrains.youtrack.helpdesk.service.helpdeskReporterService
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.scripts.extensions.ringId
import jetbrains.youtrack.security.entitySigningService
import jetbrains.youtrack.start.Host
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

class ReportersTest : HostTest() {
    /**
     * Read on each access and cast to the implementation class; a different bean implementation
     * would throw ClassCastException.
     */
    private val service get() = helpdeskReporterService as HelpdeskReporterServiceImpl

    /**
     * "u" plus the first 8 characters of a random UUID, so each call gives a fresh login such as
     * u1a2b3c4d.
     */
    private fun name() = "u" + UUID.randomUUID().toString().take(8)
    /**
     * The local part is a fresh name, so a reporter login derived from this address is predictable
     * and unique.
     */
    private fun mail() = "${name()}@mail.test"

    /**
     * registered is assigned after register(type), so the value passed here is the one stored; the
     * merge tests pass distinct values to order clones by registration time.
     */
    private fun user(type: XdUserType, email: String? = null, verified: Boolean = false, registered: Long = 1) = transactional {
        XdUser.new { login = name(); this.email = email; isEmailVerified = verified }.apply { register(type); this.registered = registered }
    }

    /**
     * Every issue gets the same summary; the confirmation test relies on the summary becoming the
     * e-mail subject.
     */
    private fun issue(project: XdProject, reporter: XdUser) =
        transactional { XdIssue.new { this.project = project; this.reporter = reporter; summary = "Printer on fire" } }

    /**
     * The type and restricted flag are set in a second transaction after newProject has committed
     * the project.
     */
    private fun helpdeskProject(restricted: Boolean = false) =
        newProject().also { transactional { it.type = XdProjectType.HELPDESK; it.restricted = restricted } }

    // ---- reporters from e-mail addresses

    @Test
    fun `a reporter is registered once per e-mail with a generated password`() {
        // The address's local part is this fresh name, and the test expects the generated login to
        // equal it.
        val base = name()
        val reporter = transactional { service.getOrCreateReporterFromEmail("$base@mail.test") }
        transactional {
            assertEquals(base, reporter.login)
            assertEquals(XdUserType.REPORTER, reporter.type)
            assertTrue(reporter.passwordHash != null && reporter.registered > 0)
            // A second call with the same address must return the same entity rather than a new
            // reporter.
            assertEquals(reporter, service.getOrCreateReporterFromEmail("$base@mail.test"))
        }
    }

    @Test
    fun `logins get a counter on clashes, an underscore for one letter and reporterN when invalid`() {
        val base = name()
        transactional { XdUser.new { login = base; email = "$base@a.test" } }
        val logins = transactional {
            listOf("$base@a.test", "$base@b.test", "q@$base.test", "o'$base@c.test")
                .map { service.getOrCreateReporterFromEmail(it).login }
        }
        // The first address clashes with the existing login and gets base1; the second clashes
        // with base and base1 and gets base2.
        assertEquals(listOf("${base}1", "${base}2"), logins.take(2), "a standard user with the e-mail is not reused")
        // A one-letter local part is prefixed with an underscore, and may carry a counter if that
        // login is taken.
        assertTrue(logins[2].matches(Regex("_q\\d*")), logins[2])
        // A local part with an apostrophe is not used; the login falls back to reporter followed
        // by an optional number.
        assertTrue(logins[3].matches(Regex("reporter\\d*")), logins[3])
    }

    // ---- landing

    private fun post(query: String): HttpResponse<String> = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(Host.startHttp(port = 0).resolve("reporterLanding$query")).POST(HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString()
    )

    /**
     * Posts the sign through post, which starts the host HTTP listener on port 0 so any free port
     * is used, requires status 200, and returns redirectWithAuth, target and success as string,
     * string and boolean so callers can destructure them.
     */
    private fun land(sign: String): List<Any> {
        // The fields parameter asks the endpoint for just the three values read below.
        val answer = post("?sign=$sign&fields=redirectWithAuth,target,success")
        assertEquals(200, answer.statusCode(), answer.body())
        return ObjectMapper().readTree(answer.body()).let { listOf(it["redirectWithAuth"].asText(), it["target"].asText(), it["success"].asBoolean()) }
    }

    @Test
    fun `reporters get a signed landing URL, other users the issue URL`() {
        val reporter = user(XdUserType.REPORTER)
        val agent = user(XdUserType.AGENT)
        val issue = issue(newProject(), reporter)
        transactional {
            val url = service.createLandingUrl(reporter, issue)
            // A reporter's URL goes through the landing page on the notifications base URL, with
            // reporterLanding as the target and the sign as the last parameter.
            assertTrue(url.startsWith(xdNotificationsConfig.baseUrl + "/landing?target=reporterLanding&sign="), url)
            // Everything after "sign=" is the sign; parsing it against XdIssue recovers the
            // signing user and the issue.
            val signed = entitySigningService.parseSign(url.substringAfter("sign="), XdIssue)
            assertEquals(reporter to issue, signed.user to signed.entity)
            // An agent gets the plain issue URL with no sign.
            assertEquals(issue.getUrl(), service.createLandingUrl(agent, issue))
        }
    }

    @Test
    fun `a signed-in reporter lands on the hub invite for its issue`() {
        val reporter = user(XdUserType.REPORTER, mail())
        val issue = issue(newProject(), reporter)
        // The sign lives for SignatureDuration.NOTIFICATIONS; the expiry test below moves the
        // clock just past that span.
        val sign = transactional { entitySigningService.newSign(reporter, issue, SignatureDuration.NOTIFICATIONS) }
        val (redirect, target, success) = land(sign)
        val ringId = transactional { reporter.ringId }
        // The redirect is an invite URL whose userId is the reporter's ringId, followed by a
        // client_id parameter.
        assertTrue(Regex(".*/hub/api/rest/oauth2/interactive/invite/[\\w-]+\\?userId=$ringId&client_id=.*").matches(redirect as String), redirect)
        // After the invite the reporter is sent on to the issue, and the landing counts as a
        // success.
        assertEquals(transactional { issue.getUrl() } to true, target to success)
    }

    @Test
    fun `a reporter sharing a verified e-mail is merged into the clone with most issues, then the earliest`() {
        val email = mail()
        val project = newProject()
        // The reporter is unverified, while both standard users below have a verified copy of the
        // same e-mail.
        val reporter = user(XdUserType.REPORTER, email)
        user(XdUserType.STANDARD_USER, email, verified = true, registered = 10)
        // busy registered later than the first clone but owns one issue, so it wins on issue count
        // before registration time is compared.
        val busy = user(XdUserType.STANDARD_USER, email, verified = true, registered = 20)
        issue(project, busy)
        val issue = issue(project, reporter)
        // A feedback form authored by the reporter shows that references move to the surviving
        // account.
        val form = transactional { XdFeedbackForm.new { parent = project.helpDeskSettings; title = "Form"; author = reporter } }
        // The ids are read before landing because the merge deletes the reporter.
        val (reporterHubId, busyHubId) = transactional { reporter.ringId to busy.ringId }
        val sign = transactional { entitySigningService.newSign(reporter, issue, SignatureDuration.NOTIFICATIONS) }

        // Landing with the reporter's sign triggers the merge; the invite then names the surviving
        // account.
        val redirect = land(sign)[0] as String
        assertTrue(redirect.contains("userId=$busyHubId"), redirect)
        // The reporter's account is gone from ringApi.userDAO as well as from the database.
        assertEquals(null, ringApi.userDAO.get(reporterHubId))
        assertEquals(busy, transactional { form.author })
        // The issue's reporter now points at busy and the reporter entity no longer exists.
        assertEquals(busy to null, transactional { issue.reporter to XdUser.tryFindById(reporter.xdId) })
        val tied = mail()
        // Neither clone here has issues, so the earlier registration wins: early (10) beats the
        // agent (30).
        user(XdUserType.AGENT, tied, verified = true, registered = 30)
        val early = user(XdUserType.STANDARD_USER, tied, verified = true, registered = 10)
        val other = user(XdUserType.REPORTER, tied)
        // Called directly, onReporterEmailVerified returns the account that survives the merge.
        assertEquals(early, transactional { service.onReporterEmailVerified(other) })
    }

    @Test
    fun `no merge for a verified reporter, a non-reporter or a reporter without verified clones`() {
        val email = mail()
        // lone has its own fresh address, so it has no clones at all.
        val lone = user(XdUserType.REPORTER, mail())
        user(XdUserType.STANDARD_USER, email, verified = true)
        // verified shares the e-mail with a verified standard user but is verified itself;
        // standard is not a reporter.
        val verified = user(XdUserType.REPORTER, email, verified = true)
        val standard = user(XdUserType.STANDARD_USER, email)
        transactional {
            // In each of these cases the service returns the user it was given, unchanged.
            listOf(lone, verified, standard).forEach { assertEquals(it, service.onReporterEmailVerified(it)) }
        }
    }

    @Test
    fun `a guest with an expired token goes to the issue, with a forged one to the base URL, without one gets 400`() {
        val reporter = user(XdUserType.REPORTER)
        val issue = issue(newProject(), reporter)
        val sign = transactional { entitySigningService.newSign(reporter, issue, SignatureDuration.NOTIFICATIONS) }
        val url = transactional { issue.getUrl() }
        // Moves the fixed clock one millisecond past the sign's lifetime, so the sign is expired
        // but still well formed.
        systemTimeService.fixedNow = systemTimeService.getNow() + SignatureDuration.NOTIFICATIONS.millis + 1
        try {
            assertEquals(listOf(url, url, false), land(sign))
        } finally {
            // Clearing fixedNow restores the real clock even if the assertion failed.
            systemTimeService.fixedNow = null
        }
        val base = xdNotificationsConfig.baseUrl
        // The part before the first dot is kept and the rest is replaced, so the signature no
        // longer verifies; both redirect and target fall back to the base URL.
        assertEquals(listOf(base, base, false), land(sign.substringBefore('.') + ".AAAA"))
        // A post with no sign at all is rejected with 400.
        assertEquals(400, post("").statusCode())
    }

    // ---- who counts as a reporter

    @Test
    fun `the container picks the default provider, and the prod one with the flag on and the contributors group present`() {
        // The host's own container, with no override, picks the default provider.
        assertTrue(Host.context.getBean(ProjectReportersProviderContainer::class.java).get() is DefaultProjectReportersProvider)
        // Builds a fresh container whose feature flag is forced on, runs init and returns the
        // provider it picked.
        fun provider() = ProjectReportersProviderContainerImpl().apply { prodFeatureFlag = object : FeatureFlag() { override fun isEnabled() = true }; init() }.get()
        // With the flag on but the contributors group absent, the default provider is still
        // chosen; this is only checked when the group does not exist yet.
        if (transactional { XdUserGroup.find("jetbrains-team") } == null) assertTrue(provider() is DefaultProjectReportersProvider)
        // Reuses the group if present, otherwise creates it, so the prod provider can be chosen.
        val group = transactional { XdUserGroup.find("jetbrains-team") ?: XdUserGroup.new { name = "jetbrains-team" } }
        try {
            assertTrue(provider() is ProdProjectReportersProvider)
        } finally {
            transactional { group.delete() }
        }
    }

    @Test
    fun `the default provider counts reporter users in public and their restricted help-desk projects`() {
        val provider = DefaultProjectReportersProvider()
        val (open, closed, other) = listOf(helpdeskProject(), helpdeskProject(restricted = true), newProject())
        val reporter = user(XdUserType.REPORTER)
        val standard = user(XdUserType.STANDARD_USER)
        transactional {
            // The reporter counts in the public help-desk project and for a null project but not
            // in the plain project; the standard user does not count even in the public help-desk
            // project.
            assertEquals(listOf(true, false, true, false), listOf(open, other, null).map { provider.isReporter(reporter, it) } + provider.isReporter(standard, open))
            // The intersection keeps only this test's projects, since other tests' projects share
            // the database; the restricted one is not listed yet.
            assertEquals(setOf(open), provider.getProjects(reporter).toList().toSet().intersect(setOf(open, closed, other)))
            assertTrue(provider.getProjects(standard).toList().isEmpty())
            // The reporter is among the plain project's reporters, while the standard user is not
            // among the help-desk project's reporters.
            assertTrue(reporter in provider.getReporters(other).toList() && standard !in provider.getReporters(open).toList())
            provider.setRestrictedProjects(reporter, listOf(closed))
            // The updated flag is true inside the transaction that set the restricted projects.
            assertTrue(provider.isRestrictedProjectsUpdated(reporter))
        }
        transactional {
            // In a later transaction the flag reads false again, while the assignment itself is
            // stored.
            assertFalse(provider.isRestrictedProjectsUpdated(reporter))
            assertEquals(listOf(closed), provider.getRestrictedProjects(reporter).toList())
            // Once assigned, the restricted project is among the reporter's projects.
            assertTrue(closed in provider.getProjects(reporter).toList())
        }
    }

    @Test
    fun `the prod provider counts everyone outside the contributors group, in help-desk projects only`() {
        val (helpdesk, other) = listOf(helpdeskProject(restricted = true), newProject())
        val (contributor, outsider, reporter) = listOf(XdUserType.STANDARD_USER, XdUserType.STANDARD_USER, XdUserType.REPORTER).map { user(it) }
        // Only contributor is in the group that defines who is not a reporter.
        val group = transactional { XdUserGroup.new { name = name() }.apply { users.add(contributor) } }
        val provider = ProdProjectReportersProvider(group)
        transactional {
            // Everyone outside the group counts in the help-desk project, including a standard
            // user, but nobody counts in the plain project.
            assertEquals(listOf(true, true, false, false), listOf(outsider, reporter, contributor).map { provider.isReporter(it, helpdesk) } + provider.isReporter(outsider, other))
            assertTrue(helpdesk in provider.getProjects(outsider).toList() && other !in provider.getProjects(outsider).toList())
            assertTrue(provider.getProjects(contributor).toList().isEmpty() && provider.getReporters(other).toList().isEmpty())
            // The intersection drops users created by other tests, leaving the outsider and the
            // reporter.
            assertEquals(setOf(outsider, reporter), provider.getReporters(helpdesk).toList().toSet().intersect(setOf(outsider, reporter, contributor)))
        }
    }

    @Test
    fun `the reporter role exists once, with its permissions`() {
        val role = Host.context.getBean("reporterRole") as XdRole
        // The bean and a freshly made configuration yield the same role entity, not a second one.
        assertEquals(role, ReporterRoleConfiguration().getReporterRole())
        transactional {
            // Exactly one role in the database carries the isReporter flag.
            assertEquals(listOf(role), XdRole.query(XdRole::isReporter eq true).toList())
            assertTrue(role.permissions.containsAll(listOf(Permission.CREATE_ISSUE, Permission.READ_ISSUE, Permission.CREATE_COMMENT)))
            // Reporters may create and read issues and comment, but not update issues.
            assertFalse(Permission.UPDATE_ISSUE in role.permissions)
        }
    }

    // ---- mails to reporters

    @Test
    fun `confirmations go to the reporter with the landing link, threaded by summary or by issue id`() {
        val reporter = user(XdUserType.REPORTER, mail())
        val issue = issue(newProject(), reporter)
        val (email, online) = transactional {
            // Each channel yields exactly one job; persist turns it into the stored mail checked
            // below.
            listOf(HelpdeskChannel.EMAIL, HelpdeskChannel.ONLINE_FORM).map { service.createConfirmationNotificationPersistJobs(reporter, issue, it).single().persist() }
        }
        transactional {
            // Mail received by e-mail keeps the issue summary as subject; mail for online-form
            // issues uses the readable issue id.
            assertEquals(listOf(issue.summary, issue.idReadable), listOf(email.subject, online.subject))
            listOf(email, online).forEach {
                assertEquals(listOf(reporter.email), it.to)
                // In-Reply-To holds the issue id at localhost for both channels, so replies are
                // threaded by issue.
                assertEquals("<${issue.idReadable}@localhost>", it.headers["In-Reply-To"])
                // The sign is taken from the body and must resolve back to the reporter.
                val sign = Regex("sign=([\\w.-]+)").find(it.body)!!.groupValues[1]
                assertEquals(reporter, entitySigningService.parseSign(sign, XdIssue).user)
            }
        }
    }

    @Test
    fun `comment mails go to the reporter, or only to the cc reporters, and need a help-desk reason`() {
        val reporter = user(XdUserType.REPORTER, mail())
        val cc = user(XdUserType.REPORTER, mail())
        val issue = issue(newProject(), reporter)
        val comment = transactional { XdIssueComment.new("We replaced the toner", issue, Host.admin) }
        // Builds a reason for the reporter, adding a help-desk reason that carries the comment,
        // the cc list and the ccOnly flag unless helpdesk is false.
        fun reason(ccOnly: Boolean?, helpdesk: Boolean = true) = NotificationReason(reporter).apply {
            if (helpdesk) addHelpdeskReason(HelpdeskReason(comment, listOf(cc), ccOnly))
        }
        transactional {
            // With ccOnly null the reporter is the recipient and the cc reporter is copied.
            val toReporter = service.createHelpdeskCommentNotificationPersistJobs(reporter, reason(null)).single().persist()
            assertEquals(listOf(reporter.email) to listOf(cc.email), toReporter.to to toReporter.cc)
            assertTrue("We replaced the toner" in toReporter.body, toReporter.body)
            val ccOnly = service.createHelpdeskCommentNotificationPersistJobs(reporter, reason(true)).single().persist()
            // With ccOnly true the to list is empty and only the cc reporter gets the mail.
            assertEquals(emptyList<String>() to listOf(cc.email), ccOnly.to to ccOnly.cc)
            // Without a help-desk reason no job is created at all.
            assertTrue(service.createHelpdeskCommentNotificationPersistJobs(reporter, reason(true, helpdesk = false)).isEmpty())
        }
    }
}
