/*
 * Checks who is mailed about help-desk tickets and what the mails say, using the host's
 * notification beans and the notification service's outbox. `ticket` builds a help-desk project
 * with its single feedback form, an agent, a CC agent, a reporter and a CC reporter, plus an issue
 * routed through that form. Tests take one of two paths: `posted` commits a comment and returns
 * only the mails it added to the outbox, while `reasons` asks the analyzer who would be notified
 * and why, without sending anything. Later tests render the preview of each help-desk case, split
 * agent signatures from comment bodies, check the help-desk group, and drive the ignored-rule
 * handler. Entities are created and read inside `transactional` blocks.
 */
package jetbrains.youtrack.helpdesk

import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.youtrack.api.heldesk.mailCC
import jetbrains.youtrack.api.notifications.*
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.api.workflow.configuration.IgnoredRuleExceptionsHandler
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.helpdesk.notifications.*
import jetbrains.youtrack.helpdesk.notifications.analysis.HelpdeskReason
import jetbrains.youtrack.helpdesk.persistent.*
import jetbrains.youtrack.helpdesk.templates.HelpdeskProjectBuilder
import jetbrains.youtrack.notifications.analyzer.IssueNotificationAnalyzer
import jetbrains.youtrack.notifications.main.miscellaneousGroup
import jetbrains.youtrack.persistent.*
import jetbrains.youtrack.start.Host
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID

class NotificationsTest : HostTest() {
    /**
     * The analyzer bean is looked up from the host context on each access instead of being held in
     * a field.
     */
    private val analyzer get() = Host.context.getBean(IssueNotificationAnalyzer::class.java)

    /**
     * Holds entities created in separate transactions, so reading their properties later still
     * needs a `transactional` block.
     */
    private class Ticket(val project: XdProject, val agent: XdUser, val ccAgent: XdUser, val reporter: XdUser, val ccReporter: XdUser, val issue: XdIssue)

    /**
     * Each login is "n" plus the first 8 characters of a random UUID, which keeps users unique
     * across tests that share one host. The e-mail is derived from the login so assertions can
     * compare addresses. A user joins a project team only when a project is passed, so the
     * reporters built in `ticket` stay outside the team.
     */
    private fun user(type: XdUserType, project: XdProject? = null) = transactional {
        val login = "n" + UUID.randomUUID().toString().take(8)
        XdUser.new { this.login = login; email = "$login@mail.test"; fullName = "Name $login" }.apply {
            register(type)
            project?.team?.users?.add(this)
        }
    }

    /** A form ticket of a reporter, assigned to an agent, with an agent and a reporter in CC. */
    private fun ticket(reportedByAgent: Boolean = false): Ticket {
        // The help-desk builder needs the host's WorkflowProvider. It creates the project together
        // with its feedback form, which the `single` lookup for the channel depends on.
        val project = newProject(HelpdeskProjectBuilder(Host.context.getBean(WorkflowProvider::class.java)))
        // The agent is both a team member and one of the desk's agents, and it is made the
        // assignee.
        val agent = user(XdUserType.AGENT, project).also { transactional { project.helpDeskSettings.agents.add(it) } }
        // A standard user on the team, put in CC; the tests expect agent-side "ticketChanged"
        // mails for this user.
        val ccAgent = user(XdUserType.STANDARD_USER, project)
        val reporter = user(XdUserType.REPORTER)
        val ccReporter = user(XdUserType.REPORTER)
        val issue = transactional {
            XdIssue.new {
                this.project = project
                // With reportedByAgent the agent is also the reporter, so the reporter user exists
                // but is not on the ticket.
                this.reporter = if (reportedByAgent) agent else reporter
                summary = "Printer on fire"
                // The channel is the project's one form; `single` throws if the project has no
                // form or more than one.
                channel = XdFeedbackForm.all().toList().single { it.parent.project == project }
                ticketCCUsers.add(ccAgent)
                ticketCCUsers.add(ccReporter)
            }.also { issueAssignee.prototype.setValue(it, agent) }
        }
        return Ticket(project, agent, ccAgent, reporter, ccReporter, issue)
    }

    /** A posted comment; a public one is open to every reader of the ticket. */
    private fun comment(t: Ticket, author: XdUser, text: String, public: Boolean = true) = transactional {
        // Clearing the permitted group opens a public comment to every reader; a non-public
        // comment keeps the group it was created with.
        XdIssueComment.new(text, t.issue, author).also { if (public) it.permittedGroup.clear() }
    }

    /**
     * Builds a batch from the given comments and changed field names and returns the analyzer's
     * reasons keyed by user. An empty result means nobody would be notified.
     */
    private fun reasons(t: Ticket, comments: List<XdIssueComment> = emptyList(), fields: List<String> = emptyList()) = transactional {
        analyzer.analyze(t.issue, analyzer.batch(t.issue, comments, fields)).reasons
    }

    /** The mails that committing the comment sends. */
    private fun posted(t: Ticket, author: XdUser, text: String): Pair<XdIssueComment, List<NotificationMessage>> {
        // The outbox size is taken before the commit, so dropping that many entries leaves only
        // the mails this comment caused. For example, 10 mails before and 13 after gives the last
        // 3.
        val before = notificationService.outbox.size
        return comment(t, author, text).let { it to notificationService.outbox.drop(before) }
    }

    // ---- who is notified

    @Test
    fun `an agent's comment mails the reporter with the cc reporters and the subscribed agents the ticket change`() {
        val t = ticket()
        val mails = posted(t, t.agent, "We replaced the toner").second
        transactional {
            // `single` also asserts that exactly one reporter mail was sent.
            val reporterMail = mails.single { it.caseName == "commentForReporter" }
            // Recipients and CC are compared as one pair, so a failure shows both lists.
            assertEquals(listOf(t.reporter.email) to listOf(t.ccReporter.email), reporterMail.to to reporterMail.cc)
            assertEquals("New comment on your ticket", reporterMail.subject)
            assertTrue("We replaced the toner" in reporterMail.body && t.reporter.fullName in reporterMail.body, reporterMail.body)
            // Agent mails are keyed by their only recipient; `single` fails if any of them has
            // more than one.
            val agentMails = mails.filter { it.caseName == "ticketChanged" }.associateBy { it.to.single() }
            assertEquals(setOf(t.agent.email, t.ccAgent.email), agentMails.keys)
            // The plug-in signs the agent's public comment.
            val signed = "New comment: We replaced the toner\n___\nBest regards, ${t.agent.fullName}\n"
            // The body ends with the signed comment followed by the reason the user is mailed: the
            // assignee gets "ticket assignee" and the CC agent gets "ticket cc".
            assertTrue(agentMails.getValue(t.agent.email!!).body.endsWith(signed + "You get this as: ticket assignee"))
            assertTrue(agentMails.getValue(t.ccAgent.email!!).body.endsWith("You get this as: ticket cc"))
            // The ticket came through a form: its channel threads the mails by id, with no reply-to.
            agentMails.values.forEach { assertEquals(t.issue.idReadable, it.subject); assertFalse("Reply-To" in it.headers) }
            // One reporter mail plus the two agent mails: the CC reporter is copied on the
            // reporter mail instead of getting its own.
            assertEquals(3, mails.size)
        }
    }

    @Test
    fun `a field change reaches only subscriptions of its kind, and no subscription no one`() {
        val t = ticket()
        // The cc subscription holds comments only.
        assertEquals(setOf(t.agent), reasons(t, fields = listOf("Priority")).keys)
        // With the agent's watch rules deleted, no subscription remains that covers the change.
        transactional { t.agent.watchRules.toList().forEach(XdWatchRule::delete) }
        assertTrue(reasons(t, fields = listOf("Priority")).isEmpty())
    }

    @Test
    fun `only users who can read the ticket and the comment are notified`() {
        val t = ticket()
        // Removing the CC agent from the team takes away its access to the ticket. The non-public
        // note then also leaves out both reporters, so only the agent remains.
        transactional { t.project.team.users.remove(t.ccAgent) }
        val note = comment(t, t.agent, "Internal note", public = false)
        assertEquals(setOf(t.agent), reasons(t, listOf(note)).keys)
    }

    @Test
    fun `the reporter's own comment goes only to cc reporters not copied by e-mail`() {
        val t = ticket()
        val (own, mails) = posted(t, t.reporter, "Still burning")
        val mail = mails.single { it.caseName == "commentForReporter" }
        // The reporter wrote the comment and so is not a recipient; the CC reporter is still
        // copied.
        transactional { assertEquals(emptyList<String>() to listOf(t.ccReporter.email), mail.to to mail.cc) }
        val reasonsByUser = reasons(t, listOf(own))
        assertEquals(setOf(t.agent, t.ccAgent, t.ccReporter), reasonsByUser.keys)
        // ccOnly marks that the CC reporter is notified only as a copy.
        assertEquals(true, (reasonsByUser.getValue(t.ccReporter).helpdeskReason as HelpdeskReason).ccOnly)

        val copied = comment(t, t.reporter, "Still burning")
        // mailCC holds a comma-separated address list. Once the CC reporter's address is in it,
        // the CC reporter is considered already copied by e-mail and is dropped from the reasons.
        transactional { copied.mailCC = "x@mail.test, ${t.ccReporter.email}" }
        assertEquals(setOf(t.agent, t.ccAgent), reasons(t, listOf(copied)).keys)
    }

    @Test
    fun `cc reporters of an agent's ticket get the comments`() {
        // The agent is the reporter here, yet the CC reporter still gets a reason, and ccReporters
        // names just that user.
        val t = ticket(reportedByAgent = true)
        val reasonsByUser = reasons(t, listOf(comment(t, t.agent, "Any news?")))
        val reason = reasonsByUser.getValue(t.ccReporter).helpdeskReason as HelpdeskReason
        transactional { assertEquals(listOf(t.ccReporter), reason.ccReporters) }
        assertEquals(true, reason.ccOnly)
    }

    // ---- the help-desk mails

    @Test
    fun `each case's preview renders its template and required templates from the sample ticket`() {
        val t = ticket()
        // Gives the sample ticket a public comment that the previews can quote.
        comment(t, t.agent, "Try again")
        // Help-desk cases are picked by the package of their class; the test expects exactly six.
        val cases = Host.context.getBeansOfType(NotificationCase::class.java).values.filter { it.javaClass.name.startsWith("jetbrains.youtrack.helpdesk") }
        assertEquals(6, cases.size)
        transactional {
            val bodies = cases.associate { case ->
                case.requiresTemplates(NotificationComponentType.EMAIL_BODY).forEach { assertTrue(javaClass.getResource("/" + it.fileName) != null, it.fileName) }
                val data = NotificationData().also { case.extendWithTestData(it, t.reporter) }
                // Every variable the sample data fills in must be among the variables the case
                // declares.
                assertTrue(case.availableVariables.map { it.name }.containsAll(data.values.keys), case.name)
                case.name to notificationService.render(case, data)
            }
            bodies.values.forEach { assertTrue(t.issue.idReadable in it, it) }
            assertTrue(bodies.getValue("commentForReporter").contains("Try again\n___\nBest regards"), bodies["commentForReporter"])
            assertTrue("7 days" in bodies.getValue("reporterReminder"))
            assertTrue("21 days" in bodies.getValue("reporterTicketClosed"))
            // The workflow preview fills in a sample script name and a sample required-field
            // error.
            assertTrue("test script name" in bodies.getValue("onlineFormWorkflow") && "xxx is required" in bodies.getValue("onlineFormWorkflow"))
            assertTrue("/issues/${t.issue.idReadable}" in bodies.getValue("onlineFormConfirmation"))
        }
    }

    @Test
    fun `comment templates split the agent's signature from the body`() {
        val t = ticket()
        val name = transactional { t.agent.fullName }
        // The trailing space is trimmed away. The signature comes from the plug-in signing the
        // agent's public comment, so body and signature come back apart.
        val signed = comment(t, t.agent, "Try again ")
        // This comment is non-public and written by a user who is not one of the desk's agents.
        // Its signature-like ending stays part of the body, and the signature is null.
        val unsigned = comment(t, t.ccAgent, "Try again\n___\nBest regards, $name", public = false)
        transactional {
            val signedAdapter = NotificationCommentAdapter(signed.entity)
            assertEquals("Try again" to "Best regards, $name", HelpdeskNotificationConfigurationExtension.getCommentBody(signedAdapter) to HelpdeskNotificationConfigurationExtension.getCommentSignature(signedAdapter))
            val unsignedAdapter = NotificationCommentAdapter(unsigned.entity)
            assertEquals("Try again\n___\nBest regards, $name", HelpdeskNotificationConfigurationExtension.getCommentBody(unsignedAdapter))
            assertNull(HelpdeskNotificationConfigurationExtension.getCommentSignature(unsignedAdapter))
        }
    }

    @Test
    fun `previews refuse a sample ticket without a readable comment, and a workflow preview without forms`() {
        val t = ticket()
        // The ticket's only comment is non-public, and the admin also leaves the team, so the
        // sample ticket offers no comment the preview can read.
        comment(t, t.agent, "Hidden", public = false)
        transactional { t.project.team.users.remove(Host.admin) }
        val cases = Host.context.getBeansOfType(NotificationCase::class.java)
        transactional {
            for (name in listOf("helpdeskCommentForReporterNotificationCase", "helpdeskReporterReminderNotificationCase")) {
                // Both previews throw IllegalArgumentException, and the message names the ticket.
                val e = assertThrows<IllegalArgumentException> { cases.getValue(name).extendWithTestData(NotificationData(), t.reporter) }
                assertTrue(t.issue.idReadable in e.message!!, e.message)
            }
        }
        // A local exception lets the test leave the transaction by throwing, so the form deletion
        // inside is undone; the check after the block confirms the forms still exist.
        class Rollback : RuntimeException()
        assertThrows<Rollback> {
            transactional {
                XdFeedbackForm.all().toList().forEach { it.delete() }
                // With every form deleted, the workflow preview has nothing to sample and throws.
                assertThrows<IllegalArgumentException> { cases.getValue("onlineFormWorkflow").extendWithTestData(NotificationData(), t.reporter) }
                throw Rollback()
            }
        }
        transactional { assertTrue(XdFeedbackForm.all().toList().isNotEmpty()) }
    }

    @Test
    fun `the help-desk group holds the reporter cases for help-desk projects and reporters only`() {
        val t = ticket()
        val plain = newProject()
        val cases = Host.context.getBeansOfType(NotificationCase::class.java).values.filter { it.javaClass.name.startsWith("jetbrains.youtrack.helpdesk") }
        val group = getHelpdeskGroup()
        transactional {
            // The help-desk group is for reporters and is not offered to agents.
            assertTrue(group.canBeReceived(XdUserType.REPORTER) && !group.canBeReceived(XdUserType.AGENT))
            for (case in cases) {
                if (case.name == "onlineFormWorkflow") {
                    // The workflow case belongs to the miscellaneous group, and this check expects
                    // it to be disabled for the help-desk project.
                    assertEquals(miscellaneousGroup, case.parent)
                    assertFalse(case.isEnabled(t.project))
                } else {
                    assertEquals(group, case.parent)
                    assertTrue(case.isEnabled(t.project))
                    // The reporter cases are enabled for the help-desk project and disabled for a
                    // plain project.
                    assertFalse(case.isEnabled(plain))
                }
            }
        }
    }

    @Test
    fun `a failed workflow rule on a form ticket mails the project's leader`() {
        val t = ticket()
        // The leader is a standard team user, made project leader inside the transaction below.
        val leader = user(XdUserType.STANDARD_USER, t.project)
        // The host may register several ignored-rule handlers; the test takes the single one that
        // belongs to the help desk.
        val handler = Host.context.getBeansOfType(IgnoredRuleExceptionsHandler::class.java).values.single { it is FeedbackIgnoredRuleExceptionsHandler }
        transactional {
            t.project.leader = leader
            // `true` means the handler took the failure and mailed it; the mail is expected to be
            // the last one in the outbox.
            assertTrue(handler.handle(t.issue, "check-printer", RuntimeException("Toner is empty")))
            val mail = notificationService.outbox.last()
            assertEquals("onlineFormWorkflow" to listOf(leader.email), mail.caseName to mail.to)
            // The body names the rule, the exception message, the form's title and the ticket.
            listOf("check-printer", "Toner is empty", "${t.project.name} Feedback", t.issue.idReadable).forEach { assertTrue(it in mail.body, mail.body) }
            // The handler declines entities that are not issues and issues with no channel,
            // returning false.
            assertFalse(handler.handle(t.project, "check-printer", RuntimeException()))
            t.issue.channel = null
            assertFalse(handler.handle(t.issue, "check-printer", RuntimeException()))
        }
    }
}
