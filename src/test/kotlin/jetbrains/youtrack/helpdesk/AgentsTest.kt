/*
 * Exercises the help-desk agents of a project against a running host. Each test builds a fresh
 * project and users through the helpers at the top, changes agents through the settings wrapper,
 * its agents collection or the raw persistent settings, and reads the result back in a later
 * transactional block. The checks cover the side effects on team membership, licences, ticket
 * subscriptions and pinned searches. All helpers draw logins from one shared AtomicInteger, so
 * users never collide across tests.
 */
package jetbrains.youtrack.helpdesk

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.UserLinkElementGetter
import jetbrains.charisma.watchfolder.DefaultSavedQueryProvider
import jetbrains.gap.resource.components.*
import jetbrains.gap.resource.metadata.*
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType.Companion.AGENT
import jetbrains.youtrack.core.persistent.user.XdUserType.Companion.REPORTER
import jetbrains.youtrack.core.persistent.user.XdUserType.Companion.STANDARD_USER
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedLicenseExceededException
import jetbrains.youtrack.helpdesk.gaprest.*
import jetbrains.youtrack.helpdesk.listeners.ProjectHelpDeskAgents
import jetbrains.youtrack.helpdesk.persistent.*
import jetbrains.youtrack.persistent.*
import jetbrains.youtrack.scripts.extensions.ringId
import jetbrains.youtrack.start.Host
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.atomic.AtomicInteger
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.jvm.isAccessible

class AgentsTest : HostTest() {
    /**
     * The help desk is enabled by default; only the disabled-help-desk test passes false. The flag
     * is set in its own transaction after newProject returns.
     */
    private fun project(enabled: Boolean = true) = newProject().also { p -> transactional { p.helpDeskSettings.enabled = enabled } }

    /**
     * Logins come from the shared counter, so the first call in a run gives "agent-1", the next
     * "agent-2", and so on.
     */
    private fun user(type: XdUserType = STANDARD_USER) = transactional { XdUser.new { login = "agent-${n.incrementAndGet()}"; this.type = type } }

    /**
     * Wraps the project entity as the REST Project and asks the plugin extension bean for that
     * project's help-desk settings wrapper.
     */
    private fun settings(project: XdProject) =
        Host.context.getBean(HelpDeskProjectPluginExtension::class.java).get(XodusDatabase.wrap(Project::class.java, project.entity))

    /**
     * The cast gives the tests the ProjectHelpDeskAgents type, on which they call add, remove and
     * clear.
     */
    private fun agents(project: XdProject) = settings(project).agents as ProjectHelpDeskAgents

    /**
     * Builds an unsaved settings wrapper with only the agents key sent, each user given by id
     * alone, as a request body would name them; updateFrom then applies that list.
     */
    private fun sent(vararg users: XdUser) = ProjectHelpDeskSettings().apply { send("agents", users.map { u -> User().apply { send("id", u.xdId) } }) }

    /**
     * Wraps a persistent user as the REST User, which is the type that add, remove and the
     * resource lookups take.
     */
    private fun stored(user: XdUser) = XodusDatabase.wrap(User::class.java, user.entity)

    /** The settings' agents sub-resource, from the factory its delegate names. */
    @Suppress("UNCHECKED_CAST")
    private fun agentsResource(settings: ProjectHelpDeskSettings): SequenceGetter<User> {
        // Kotlin reflection refuses getDelegate unless the property is made accessible first.
        val property = ProjectHelpDeskSettings::agents.apply { isAccessible = true }
        val delegate = property.getDelegate(settings) as PropertyDelegate<ProjectHelpDeskSettings, Collection<User>>
        // The delegate's own resource factory builds the sub-resource bound to this settings
        // object, which the tests then list and search directly.
        return (delegate.resourceFactory as ResourceFactory<ProjectHelpDeskSettings, Collection<User>>)
            .getSubResourceForEntity(settings, property, MetaData(property, delegate)) as SequenceGetter<User>
    }

    /**
     * Copies the agents to a list inside the transaction so the result can be compared after it
     * ends.
     */
    private fun agentsOf(project: XdProject) = transactional { project.helpDeskSettings.agents.toList() }

    private fun foldersOf(user: XdUser) = transactional { user.watchRules.toList().map { it.watchFolder } }

    @Test
    fun `agents are added, listed, removed and cleared through the settings`() {
        val project = project()
        // Both users are already of type AGENT; the licence test shows that adding a STANDARD_USER
        // is refused instead.
        val (first, second) = listOf(user(AGENT), user(AGENT))
        transactional { agents(project).add(stored(first)) }
        transactional {
            assertTrue(first.isInGroup(project.team))
            val resource = agentsResource(settings(project))
            assertEquals(listOf(first.xdId), resource.getAll().map { it.id }.toList())
            // doFind gets a User that carries only an id and must return the stored user, here
            // checked by its login.
            assertEquals(first.login, (resource as UserLinkElementGetter).doFind(User().apply { send("id", first.xdId) }).login)
            // getValue throws if the Ring teams have no entry for the project's short name, so
            // this also checks that the team was exported.
            assertTrue(first.ringId in Host.context.getBean(RingImporter::class.java).teams.getValue(project.shortName))
        }
        // The sent list holds first and second, and afterwards both are agents: first is kept and
        // second is added.
        transactional { settings(project).updateFrom(sent(first, second)) }
        assertEquals(setOf(first, second), agentsOf(project).toSet())
        transactional { agents(project).remove(stored(first)) }
        assertEquals(listOf(second), agentsOf(project))
        transactional { agents(project).clear() }
        assertTrue(agentsOf(project).isEmpty())
    }

    @Test
    fun `while the help desk is disabled no agent is listed or found`() {
        val project = project(enabled = false)
        val agent = user(AGENT)
        // Adds straight to the persistent settings, skipping the wrapper, so the agent is stored
        // but must stay hidden while the help desk is off.
        transactional { project.helpDeskSettings.agents.add(agent) }
        transactional {
            val resource = agentsResource(settings(project))
            assertEquals(0, resource.getAll().count())
            assertThrows<NotFoundException> { resource.getElementResource(stored(agent)) }
            assertTrue(settings(project).agents.isEmpty())
        }
    }

    @Test
    fun `a new agent needs the caller's admin permission and then a licence seat, which the licence refuses`() {
        val project = project()
        val candidate = user()
        // The admin passes the permission check, but the candidate is a STANDARD_USER, so the
        // licence refuses the new seat with the localized limit message.
        val refusal = assertThrows<LocalizedLicenseExceededException> { transactional { agents(project).add(stored(candidate)) } }
        assertEquals(localizer.localizedMsg("Agent-license.limit.exceeded"), refusal.message)
        assertThrows<LocalizedLicenseExceededException> { transactional { settings(project).updateFrom(sent(candidate)) } }
        // After the refusal the candidate keeps the STANDARD_USER type and is not in the team, so
        // a refused addition leaves nothing half done.
        transactional { assertEquals(listOf(STANDARD_USER, false), listOf(candidate.type, candidate.isInGroup(project.team))) }

        val member = user()
        transactional { project.team.users.add(member) }
        // A plain team member without admin rights is refused with Forbidden before any licence
        // check is made.
        principalManager.setPrincipal(member)
        assertThrows<ForbiddenException> { transactional { agents(project).add(stored(candidate)) } }
        assertTrue(agentsOf(project).isEmpty())
    }

    @Test
    fun `a user taken out of the team stops being an agent of the project`() {
        val project = project()
        val agent = user(AGENT)
        transactional { agents(project).add(stored(agent)) }
        assertEquals(listOf(agent), agentsOf(project))
        // Removing the user from the team alone is enough; no agent call is made.
        transactional { project.team.users.remove(agent) }
        assertTrue(agentsOf(project).isEmpty())
    }

    @Test
    fun `user types keep agents, ticket subscriptions and notifications in step`() {
        val folders = transactional { setOf(XdTicketAssigneeFolder.get(), XdTicketCcFolder.get()) }
        val project = project()
        val (agent, demoted, standard, reporter) = listOf(user(AGENT), user(AGENT), user(STANDARD_USER), user(REPORTER))
        // Each user is created with its type already set: agents and standard users start with
        // both ticket-folder subscriptions, reporters with none.
        assertEquals(listOf(folders, folders, emptySet()), listOf(agent, standard, reporter).map { foldersOf(it).toSet() })

        transactional { project.helpDeskSettings.agents.add(agent) }
        // Changing the user type away from AGENT drops the user from every project's agents.
        transactional { agent.type = STANDARD_USER }
        assertTrue(agentsOf(project).isEmpty())

        transactional { listOf(demoted, standard).forEach { it.profile.disableEmailNotifications = true } }
        // demoted is an agent and standard is a standard user. Turning either into a REPORTER
        // resets disableEmailNotifications to false, as the next line checks.
        transactional { listOf(demoted, standard).forEach { it.type = REPORTER } }
        transactional { listOf(demoted, standard).forEach { assertFalse(it.profile.disableEmailNotifications) } }

        transactional { XdTicketCcFolder.getOrCreateSubscription(reporter) }
        // The reporter already has a CC rule. When it becomes a standard user it ends with exactly
        // two rules, one per ticket folder, so the existing rule is reused and not duplicated.
        transactional { reporter.type = STANDARD_USER }
        assertEquals(2, foldersOf(reporter).size)
        assertEquals(folders, foldersOf(reporter).toSet())
    }

    @Test
    fun `members joining a help-desk team get the all issues and all tickets searches pinned`() {
        val helpdesk = project().also { p -> transactional { p.type = XdProjectType.HELPDESK } }
        val (allIssues, allTickets) = transactional {
            listOf("allIssues", "allTickets").map { (Host.context.getBean(it) as DefaultSavedQueryProvider).getOrCreateSavedQuery() }
        }
        val (member, watcher) = listOf(user(), user())
        // The watcher already has an unpinned rule (mask 0) on all tickets before joining the
        // team.
        transactional { XdWatchRule.new { owner = watcher; watchFolder = allTickets; mask = 0 } }
        transactional { helpdesk.team.users.add(member); helpdesk.team.users.add(watcher) }
        transactional {
            // The flattened order is allIssues for member and watcher, then allTickets for member
            // and watcher; the last false shows that the watcher's existing rule is left unpinned.
            assertEquals(listOf(true, true, true, false), listOf(allIssues, allTickets).flatMap { s -> listOf(member, watcher).map { s.isPinned(it) } })
        }
    }

    companion object {
        /**
         * Shared login counter for the user helper.
         */
        private val n = AtomicInteger()
    }
}
