/*
 * Tests help-desk ticket users on projects built by HelpdeskProjectBuilder. Covered are CC users,
 * which mirror the ticket's permitted users and are capped at five reporters, and related users.
 * Also covered are the visibility policy for tickets and comments, agents' comment signatures, the
 * help-desk user profile, and how user merge, deletion and a batch refactoring maintain these
 * sets. Agents are AGENT-type team members also listed in the help-desk settings, and reporters
 * come from helpdeskReporterService by e-mail. asUser switches the principal for one transaction
 * and restores Host.admin afterwards, so checks outside it run as the admin.
 */
package jetbrains.youtrack.helpdesk

import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.keyword.predefinedFieldTicketCC
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.draft.DraftsProvider
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.IssueSecurityContextProvider
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.api.events.IssueEventListener
import jetbrains.youtrack.api.user.userMergeHandlers
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.*
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.event.gaprest.impl.MultiUserActivityItem
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildLinkSequenceResourceFactory
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.helpdesk.event.TicketCCEventCategory
import jetbrains.youtrack.helpdesk.gaprest.HelpdeskUserProfile
import jetbrains.youtrack.helpdesk.gaprest.HelpdeskUserProfilePlugin
import jetbrains.youtrack.helpdesk.persistent.*
import jetbrains.youtrack.helpdesk.plugin.*
import jetbrains.youtrack.helpdesk.refactoring.CalculateTicketRelatedUsersForHelpdesk
import jetbrains.youtrack.helpdesk.service.helpdeskReporterService
import jetbrains.youtrack.helpdesk.service.helpdeskUserProfileService
import jetbrains.youtrack.helpdesk.templates.HelpdeskProjectBuilder
import jetbrains.youtrack.helpdesk.visibility.*
import jetbrains.youtrack.persistent.*
import jetbrains.youtrack.start.Host
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.toSet
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.jvm.isAccessible

class TicketsTest : HostTest() {
    /**
     * A short random prefix, so logins, e-mails and form titles made by different calls do not
     * collide.
     */
    private fun uid() = "tk" + UUID.randomUUID().toString().take(8)

    private fun desk(restricted: Boolean = false): XdProject =
        newProject(HelpdeskProjectBuilder(Host.context.getBean(WorkflowProvider::class.java))).also { transactional { it.restricted = restricted } }

    private fun user(team: XdProject? = null, type: XdUserType = XdUserType.STANDARD_USER) = transactional {
        // register gives the user its type; when a team is given, the user is also added to the
        // project's team.
        XdUser.new { login = uid(); fullName = "Ann ${login.takeLast(4)}" }.apply { register(type); team?.team?.users?.add(this) }
    }

    /**
     * AGENT type plus team membership is not enough: canUpdate in the first test is true only for
     * users also listed in the settings' agents.
     */
    private fun agent(project: XdProject) = user(project, XdUserType.AGENT).also { transactional { project.helpDeskSettings.agents.add(it) } }

    /**
     * Each reporter comes from its own fresh e-mail, in its own transaction.
     */
    private fun reporters(n: Int) = List(n) { transactional { helpdeskReporterService.getOrCreateReporterFromEmail("${uid()}@mail.test") } }

    private fun ticket(project: XdProject, reporter: XdUser) =
        transactional { XdIssue.new { this.project = project; this.reporter = reporter; creator = reporter; summary = "Help" } }

    private fun comment(issue: XdIssue, author: XdUser, text: String, init: XdIssueComment.() -> Unit = {}) =
        transactional { XdIssueComment.new { this.text = text; this.issue = issue; this.author = author; init() } }

    private fun <T> asUser(user: XdUser, block: () -> T): T =
        try { principalManager.setPrincipal(user); transactional(block) } finally { principalManager.setPrincipal(Host.admin) }

    /**
     * The REST help-desk view of the issue; its xdEntity is the issue itself.
     */
    private fun plugin(issue: XdIssue) = IssueHelpdeskPluginExtension().get(XodusDatabase.wrap(Issue::class.java, issue.entity))

    /**
     * A User REST object with one sent property, as a client would send it to refer to a user.
     */
    private fun sent(name: String, value: String) = User().apply { send(name, value) }

    @Test
    fun `only project agents set CC users, reporters see agents and reporters among them, a CC event is filed`() {
        val project = desk()
        val agent = agent(project)
        val (reporter, cc) = reporters(2)
        val staff = user(project)
        val plugin = plugin(ticket(project, reporter))
        val issue = plugin.xdEntity
        // Only the listed agent may update. A plain team member and an AGENT-type team member
        // missing from the agents list may not.
        assertEquals(listOf(true, false, false), listOf(agent, staff, user(project, XdUserType.AGENT)).map { asUser(it) { plugin.canUpdate() } })
        asUser(agent) { plugin.updateFrom(IssueHelpdeskPlugin().apply { send("ticketCCUsers", listOf(cc, staff, agent).map { sent("id", it.xdId) }) }) }
        transactional {
            assertEquals(setOf(cc, staff, agent), issue.ticketCCUsers.toSet())
            // Setting CC users through REST makes the permitted users the same set.
            assertEquals(issue.ticketCCUsers.toSet(), issue.permittedUser.toSet())
        }
        // A reporter sees the CC reporter and the agent but not the staff member, while staff see
        // all three.
        assertEquals(setOf(cc, agent), asUser(reporter) { plugin.ticketCCUsers.map { it.xdEntity }.toSet() })
        assertEquals(3, asUser(staff) { plugin.ticketCCUsers.size })
        // The last CC event filed for the issue names the CC field and lists all three users as
        // added.
        val event = Host.context.getBean(IssueEventListener::class.java).events.last { it.target == issue.entity && it.category is TicketCCEventCategory }
        assertEquals(predefinedFieldTicketCC, event.category.getField(event))
        assertEquals(setOf(cc, staff, agent), transactional { (event.category.createActivity(event) as MultiUserActivityItem).added.map { it.xdEntity }.toSet() })
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun `a sent CC user is found by id or login, or made a reporter from an e-mail by agents only`() {
        val project = desk(restricted = true)
        val agent = agent(project)
        val reporter = reporters(1)[0]
        val plugin = plugin(ticket(project, reporter))
        // Reflection reaches the delegate behind ticketCCUsers to obtain the child-link resource
        // that resolves sent users.
        val property = IssueHelpdeskPlugin::ticketCCUsers.apply { isAccessible = true }
        val delegate = property.getDelegate(plugin) as PropertyDelegate<IssueHelpdeskPlugin, Collection<User>>
        val resource = (delegate.resourceFactory as ChildLinkSequenceResourceFactory<IssueHelpdeskPlugin, User>)
            .getSubResourceForEntity(plugin, property, MetaData(property, delegate)) as ChildLinkSequenceResource<IssueHelpdeskPlugin, User>
        val email = "${uid()}@mail.test"
        asUser(agent) {
            assertEquals(reporter, resource.doFind(sent("id", reporter.xdId)).xdEntity)
            // A sent login is looked up before the e-mail, so the agent is found although an
            // e-mail is sent too.
            assertEquals(agent, resource.doFind(sent("login", agent.login).apply { send("email", email) }).xdEntity)
            // An unknown login with an e-mail is not found; the e-mail is not used as a fallback.
            assertThrows<NotFoundException> { resource.doFind(sent("login", uid()).apply { send("email", email) }) }
            // An e-mail alone creates a reporter with that e-mail and adds it to the project's
            // reporters.
            val created = resource.doFind(sent("email", email)).xdEntity
            assertEquals(XdUserType.REPORTER to email, created.type to created.email)
            assertTrue(created in project.helpDeskSettings.reporters.toList())
        }
        // Outside asUser this runs as Host.admin, which is not among the project's agents and so
        // may not create reporters from e-mails.
        assertThrows<ForbiddenException> { transactional { resource.doFind(sent("email", "${uid()}@mail.test")) } }
    }

    @Test
    fun `over five CC reporters the newest are trimmed with a note, through permitted users refused`() {
        val project = desk()
        val agent = agent(project)
        val rs = reporters(8)
        val issue = ticket(project, rs[0])
        transactional { rs.subList(1, 3).forEach { issue.ticketCCUsers.add(it) } }
        // Users added to the permitted users also join the CC list, after those already there.
        transactional { issue.permittedUser.add(rs[3]); issue.permittedUser.add(agent) }
        transactional { assertEquals(rs.subList(1, 4) + agent, issue.ticketCCUsers.toList()) }
        // Three CC reporters plus four more makes seven, over the five allowed. The two added
        // last, rs[6] and rs[7], are dropped, and the agent does not count toward the limit.
        transactional { rs.subList(4, 8).forEach { issue.ticketCCUsers.add(it) } }
        transactional {
            // The agent is sorted last, because only the reporters' order and the membership are
            // compared.
            assertEquals(rs.subList(1, 6) + agent, issue.ticketCCUsers.toList().sortedBy { it == agent })
            assertEquals(issue.ticketCCUsers.toSet(), issue.permittedUser.toSet())
            // The trimming is announced by a single comment from the help-desk system user.
            val note = issue.comments.toList().single()
            assertTrue(note.author is XdHelpdeskSystemUser)
            assertEquals(Localization.helpdeskCCUsersReachedMax(5), note.text)
        }
        // At the cap, adding a reporter through permitted users fails instead of being trimmed,
        // and the CC count stays at six.
        assertThrows<LocalizedBadRequestException> { transactional { issue.permittedUser.add(rs[6]) } }
        transactional { assertEquals(6, issue.ticketCCUsers.toList().size) }
        // After rs[1] is removed, four reporters remain. Of rs[6] and rs[7] only rs[6] fits,
        // giving rs[2] to rs[6] plus the agent.
        transactional { issue.ticketCCUsers.remove(rs[1]); rs.subList(6, 8).forEach { issue.ticketCCUsers.add(it) } }
        transactional { assertEquals((rs.subList(2, 7) + agent).toSet(), issue.ticketCCUsers.toSet()) }
    }

    @Test
    fun `related users gather reporter, commenters, CCs and user fields, and ticket users see only them`() {
        val project = desk()
        val agent = agent(project)
        val (reporter, cc, stranger) = reporters(3)
        val assignee = user(project)
        val issue = ticket(project, reporter)
        // A new ticket relates only its reporter.
        transactional { assertEquals(setOf(reporter), issue.ticketRelatedUsers.toSet()) }
        comment(issue, agent, "On it")
        transactional { issue.ticketCCUsers.add(cc) }
        transactional { issueAssignee.prototype.setValue(issue, assignee) }
        val provider = Host.context.getBean("issueSecurityContextProvider") as IssueSecurityContextProvider
        transactional {
            // The commenting agent, the CC reporter and the assignee set through a user field join
            // the reporter.
            assertEquals(setOf(reporter, agent, cc, assignee), issue.ticketRelatedUsers.toSet())
            val context = provider.getSecurityContext(issue)!!
            // The CC user is passed as a REST User wrapper and the agent as an entity, while the
            // unrelated reporter is denied.
            assertEquals(listOf(true, true, false), listOf(XodusDatabase.wrap(User::class.java, cc.entity), agent, stranger).map { context.canAccess(it) })
            // Tickets outside help-desk projects get no help-desk security context.
            assertNull(provider.getSecurityContext(ticket(newProject(), reporter)))
        }
    }

    @Test
    fun `leaving the help desk drops CC and related users, coming back rebuilds them and the visibility`() {
        val desk = desk()
        val (reporter, cc) = reporters(2)
        val agent = agent(desk)
        val issue = ticket(desk, reporter)
        transactional { issue.ticketCCUsers.add(cc) }
        // Moving to a plain project clears the CC users, a CC added there does not stay, and
        // related users are emptied too.
        transactional { issue.project = newProject() }
        transactional { issue.ticketCCUsers.add(cc) }
        transactional { assertTrue(issue.ticketCCUsers.toList().isEmpty() && issue.ticketRelatedUsers.toList().isEmpty()) }
        // Moving back discards the extra permitted user and restores the desk team as the only
        // permitted group. It also rebuilds related users from the reporter alone.
        transactional { issue.permittedUser.add(agent); issue.permittedGroup.clear(); issue.project = desk }
        transactional {
            assertEquals(emptySet<XdUser>() to setOf(reporter), issue.permittedUser.toSet() to issue.ticketRelatedUsers.toSet())
            assertEquals(listOf(desk.team), issue.permittedGroup.toList())
        }
    }

    @Test
    fun `the refactoring fills empty related users of reported tickets in batches`() {
        val project = desk()
        val reporter = reporters(1)[0]
        val tickets = List(3) { ticket(project, reporter) }
        // The draft is the reporter's in the same project, and the job must leave its related
        // users empty.
        val draft = transactional { DraftsProvider(reporter).getNewDraft(project) }
        transactional { (tickets + draft).forEach { it.ticketRelatedUsers.clear() } }
        val job = CalculateTicketRelatedUsersForHelpdesk()
        var cursor = job.initCursor()
        // Runs batches of two until doAction returns the same cursor it was given.
        while (true) cursor = job.doAction(cursor, 2).takeIf { it != cursor } ?: break
        // Each of the three tickets regains its reporter, while the draft stays empty.
        transactional { assertEquals(tickets.map { setOf(reporter) } + listOf(emptySet()), (tickets + draft).map { it.ticketRelatedUsers.toSet() }) }
    }

    @Test
    fun `a merged or deleted user hands over CC and related places and forms, never to a banned user`() {
        val project = desk()
        val (reporter, from, into, deleted) = reporters(4)
        val banned = user().also { transactional { it.banned = true } }
        val ccIssue = ticket(project, reporter)
        val commented = ticket(project, reporter)
        transactional { ccIssue.ticketCCUsers.add(from); ccIssue.ticketCCUsers.add(deleted) }
        comment(commented, from, "Me too")
        val form = transactional { XdFeedbackForm.new { parent = project.helpDeskSettings; title = uid(); author = from } }
        // Merging puts into in from's place as CC user, as related user through the comment, and
        // as form author.
        transactional { userMergeHandlers.merge(from, into) }
        // The deleted user's heir is banned, so its CC place is dropped rather than handed over.
        transactional { userMergeHandlers.delete(deleted, banned) }
        transactional {
            assertEquals(setOf(into), ccIssue.ticketCCUsers.toSet())
            assertEquals(setOf(reporter, into), commented.ticketRelatedUsers.toSet())
            assertEquals(into, form.author)
        }
    }

    @Test
    fun `help-desk projects get the team visibility policy with at most five other reporters`() {
        val project = desk()
        // The builder's project gets this policy type.
        val policy = transactional { project.visibilityPolicy as MultipleReportersHelpdeskVisibilityPolicy }
        val agent = agent(project)
        val rs = reporters(8)
        val issue = ticket(project, rs[0])
        transactional {
            // The ticket's only permitted group is the project team.
            assertEquals(listOf(project.team), issue.permittedGroup.toList())
            (rs + agent).forEach { issue.permittedUser.add(it) }
            // With all eight reporters and the agent permitted, applying the policy drops the
            // ticket's own reporter rs[0]. It keeps the first five others, rs[1] to rs[5], drops
            // rs[6] and rs[7], and keeps the agent.
            policy.applyVisibility(issue)
            assertEquals(rs.subList(1, 6) + agent, issue.permittedUser.toList())
            policy.assertVisibility(issue)
        }
        // A sixth other reporter, or any group besides the team, fails the assertion.
        assertThrows<LogicException> { transactional { issue.permittedUser.add(rs[6]); policy.assertVisibility(issue) } }
        assertThrows<LogicException> { transactional { issue.permittedGroup.add(XdUserGroup.new { name = uid() }); policy.assertVisibility(issue) } }
    }

    @Test
    fun `agents and ticket reporters comment publicly, comment visibility is applied, asserted and changed by agents only`() {
        val project = desk()
        val agent = agent(project)
        val (reporter, ccReporter, stranger) = reporters(3)
        val staff = user(project)
        val issue = ticket(project, reporter)
        transactional { issue.ticketCCUsers.add(ccReporter) }
        val policy = transactional { project.visibilityPolicy }
        // The stranger is not related to the ticket and may not comment publicly.
        assertEquals(listOf(true, true, true, false), listOf(agent, reporter, ccReporter, stranger).map { asUser(it) { policy.canAddPublicComment(issue) } })
        val own = comment(issue, reporter, "Still broken")
        val byStaff = transactional { XdIssueComment.new("Looking", issue, staff) }
        val draft = transactional { XdDraftComment.new { text = "Draft"; this.issue = issue; author = agent }.also { policy.applyVisibility(it) } }
        val posted = comment(issue, agent, "Anything") { permittedUser.add(reporter) }
        transactional {
            // The staff comment made through the three-argument constructor comes out restricted
            // to one group. The reporter's comment and the agent's draft stay public.
            assertEquals(listOf(0, 1, 0), listOf(own, byStaff, draft).map { it.permittedGroup.toList().size })
            val fresh = listOf(agent, reporter).map { a -> XdIssueComment.new { text = "New"; this.issue = issue; author = a } }
            // Agents may change visibility of their unsaved comments and drafts, but reporters may
            // not, and the stored agent comment can no longer be changed.
            assertEquals(listOf(true, false, true, false), (fresh + draft + posted).map { policy.canChangeVisibility(it) })
        }
        // Staff may not comment publicly, and reporters may not restrict a comment to staff.
        assertThrows<LogicException> { comment(issue, staff, "Public") }
        assertThrows<LogicException> { comment(issue, reporter, "Secret") { permittedUser.add(staff) } }
        // Nor may a reporter be added to a staff comment's permitted users afterwards.
        assertThrows<LogicException> { transactional { byStaff.permittedUser.add(reporter) } }
    }

    @Test
    fun `an agent's public help-desk comment is signed once`() {
        val project = desk()
        val agent = agent(project)
        val issue = ticket(project, reporters(1)[0])
        // The escaped dollar keeps the ${fullName} placeholder unfilled in the stored template.
        transactional { helpdeskUserProfileService.getHelpdeskUserProfile(agent).commentSignature = "Cheers, \${fullName}" }
        // The expected suffix: a newline, a line of underscores, and the template filled with the
        // agent's full name.
        val sig = "\n___\nCheers, ${agent.fullName}"
        val comments = listOf(comment(issue, agent, "Fixed  "), comment(issue, agent, "Fixed$sig\n"),
            comment(issue, agent, "Note") { permittedGroup.add(project.team) }, comment(ticket(newProject(), agent), agent, "Fixed"))
        // Trailing blanks are trimmed before the signature is added, and text already ending with
        // it plus a newline stays as written. A comment restricted to the team and one outside
        // help-desk projects get no signature.
        transactional { assertEquals(listOf("Fixed$sig", "Fixed$sig\n", "Note", "Fixed"), comments.map { it.text }) }
    }

    @Test
    fun `the profile shows agents and reporters their help-desk data and stores four fields`() {
        val project = desk()
        val agent = agent(project)
        val reporter = reporters(1)[0]
        val plugin = Host.context.getBean(HelpdeskUserProfilePlugin::class.java)
        fun profile(user: XdUser) = plugin.get(XodusDatabase.wrap(User::class.java, user.entity))
        asUser(agent) {
            val p = profile(agent)
            // The agent is shown as an agent of the project and not as a reporter.
            assertEquals(listOf(true, false, true), listOf(p.isAgent, p.isReporter, project in p.agentInProjects.map { it.xdEntity }))
            // With no signature stored, the default is shown with the full name filled in.
            assertEquals("Best regards, ${agent.fullName}", p.commentSignature)
            p.updateFrom(HelpdeskUserProfile().apply {
                send("commentSignature", "Yours, \${fullName}"); send("ticketFilters", listOf("open", "mine")); send("noQuickViewTicketColumns", listOf("a"))
            })
        }
        transactional {
            val stored = agent.profile
            // The template is stored unfilled and the filters joined by commas.
            // noQuickViewTicketColumns lands in nonQuickViewTicketColumns, leaving
            // quickViewTicketColumns null.
            assertEquals(listOf("Yours, \${fullName}", "open,mine", null, "a"),
                listOf(stored.commentSignature, stored.ticketFilters, stored.quickViewTicketColumns, stored.nonQuickViewTicketColumns))
            assertEquals(listOf("open", "mine"), profile(agent).ticketFilters)
        }
        asUser(reporter) {
            val p = profile(reporter)
            assertEquals(listOf(false, true, true), listOf(p.isAgent, p.isReporter, project in p.reporterInProjects.map { it.xdEntity }))
            // Reporters have an empty signature and may not set one.
            assertEquals("", p.commentSignature)
            assertThrows<ForbiddenException> { p.updateFrom(HelpdeskUserProfile().apply { send("commentSignature", "Hi") }) }
            // Filters set on the guest's profile are not kept and read back empty.
            val guest = profile(XdUser.findUser(XdUser.GUEST_LOGIN)!!).apply { ticketFilters = listOf("x") }
            assertEquals(emptyList<String>(), guest.ticketFilters)
        }
    }
}
