/*
 * Checks the help-desk watch folders and saved searches: the per-user Helpdesk projects folder,
 * the two system ticket folders with their per-user subscriptions, and the project saved-search
 * providers. Tests build users and help-desk projects with the helpers, then run checks under a
 * chosen principal through asUser. Folders are read both as persistent entities and as REST
 * wrappers found through the IssueFoldersMappingExtension beans, and the two views are compared.
 */
package jetbrains.youtrack.helpdesk

import jetbrains.charisma.persistent.issue.OrderedIssuesProviderFactoryExtension
import jetbrains.charisma.persistent.issueFolders.IssueFoldersMappingExtension
import jetbrains.charisma.persistent.issueFolders.WatchFolder
import jetbrains.charisma.persistent.sortOrder.IssueFolderDisabledSortOrder
import jetbrains.charisma.plugin.VisibleWatchFoldersProvider
import jetbrains.charisma.watchfolder.DefaultSavedQueryProvider
import jetbrains.charisma.watchfolder.ProjectSavedQueryProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.core.persistent.issue.*
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.*
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.watch.RuleType
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.helpdesk.folder.HelpdeskQueryFolderOrderProvider
import jetbrains.youtrack.helpdesk.folder.XdHelpdeskProjectsFolder
import jetbrains.youtrack.helpdesk.gaprest.folder.*
import jetbrains.youtrack.helpdesk.notifications.analysis.createTicketSubscriptions
import jetbrains.youtrack.helpdesk.notifications.analysis.getOrCreateTicketSubscriptions
import jetbrains.youtrack.helpdesk.persistent.*
import jetbrains.youtrack.helpdesk.refactoring.RefactoringCreateActorSubscriptions
import jetbrains.youtrack.helpdesk.templates.HelpdeskProjectBuilder
import jetbrains.youtrack.helpdesk.watchfolder.*
import jetbrains.youtrack.persistent.*
import jetbrains.youtrack.start.Host
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.Locale
import java.util.UUID

class FoldersTest : HostTest() {
    private fun user(type: XdUserType = XdUserType.STANDARD_USER) = transactional {
        // register(type) runs in the same transaction as creation; the subscription test relies on
        // a new non-reporter already owning both ticket subscriptions.
        XdUser.new { login = "f" + UUID.randomUUID().toString().take(8) }.apply { register(type) }
    }

    /**
     * Enables the help desk, sets the HELPDESK type and the archived flag, and adds the members,
     * all in one transaction after the project exists.
     */
    private fun helpdeskProject(vararg members: XdUser, archived: Boolean = false) = newProject().also { p ->
        transactional {
            p.helpDeskSettings.enabled = true
            p.type = XdProjectType.HELPDESK
            p.archived = archived
            members.forEach { p.team.users.add(it) }
        }
    }

    private fun issue(project: XdProject, summary: String) = transactional {
        XdIssue.new { this.project = project; reporter = Host.admin; this.summary = summary }
    }

    private inline fun <reified T> beans(): Collection<T> = Host.context.getBeansOfType(T::class.java).values

    /**
     * The principal is set before the transaction opens, and the finally block always restores the
     * admin, so a failing assertion cannot leave another user logged in for later tests. A null
     * user means nobody is logged in.
     */
    private fun <T> asUser(user: XdUser?, block: () -> T): T {
        principalManager.setPrincipal(user)
        return try { transactional { block() } } finally { principalManager.setPrincipal(Host.admin) }
    }

    /**
     * Turns raw entities into a set of summaries, so the checks do not depend on issue order.
     */
    private fun Iterable<Entity>.summaries() = map { it.toXd<XdIssue>().summary }.toSet()

    @Test
    fun `the helpdesk folder gives a member the tickets of their unarchived helpdesk projects`() {
        val agent = user()
        // Of the four projects that follow, only this one is an unarchived help-desk project that
        // has the agent in its team; the folder must pick it alone.
        val mine = helpdeskProject(agent)
        helpdeskProject(agent, archived = true)
        helpdeskProject()
        newProject().also { p -> transactional { p.team.users.add(agent) } }
        issue(mine, "Toaster burns bread")
        issue(mine, "Kettle leaks")
        asUser(agent) {
            val folder = XdHelpdeskProjectsFolder.get()
            assertEquals("Helpdesk", folder.name)
            assertEquals(listOf(mine), folder.queryProjects.toList())
            assertEquals("project: ${mine.shortName}", folder.query)
            assertFalse(folder.isPinned(agent))
            // The pin request is accepted, but the folder still reports itself as not pinned for
            // the agent.
            folder.setPinned(agent, true)
            assertFalse(folder.isPinned(agent))

            val rest = XodusDatabase.wrap(mappedType(XdHelpdeskProjectsFolder), folder.entity) as HelpdeskProjectsFolder
            assertEquals(setOf("Toaster burns bread", "Kettle leaks"), rest.issues.map { it.xdEntity.summary }.toSet())
            assertTrue(rest.getIssuesUrl().endsWith("/tickets"))
            assertEquals(folder.query, rest.getQuery())
            // Any sort key, here "x", gives the disabled sort order.
            assertTrue(rest.getOrder(rest, "x") is IssueFolderDisabledSortOrder)

            val factory = beans<OrderedIssuesProviderFactoryExtension>().single { it.entityType == XdHelpdeskProjectsFolder }
            // A blank search, here a single space, gives the plain provider and not its query
            // subclass, and that provider uses the folder's own query.
            val plain = factory.getProvider(folder, " ", false) as jetbrains.youtrack.helpdesk.folder.HelpdeskFolderOrderProvider
            assertFalse(plain is HelpdeskQueryFolderOrderProvider)
            assertEquals(folder.query, plain.query)
            assertEquals(setOf("Toaster burns bread", "Kettle leaks"), plain.getIssues(object : ISearchContext {}, true, false).summaries())

            val sub = factory.getProvider(folder, "toaster", false) as HelpdeskQueryFolderOrderProvider
            // A non-blank search is combined with the folder query, each part in brackets:
            // "toaster" gives "(project: KEY) (toaster)" and leaves only the matching issue.
            assertEquals("(project: ${mine.shortName}) (toaster)", sub.query)
            assertEquals(setOf("Toaster burns bread"), sub.getIssues(object : ISearchContext {}, true, false).summaries())
        }
    }

    @Test
    fun `reporters get no helpdesk projects and nobody logged in gets all of them, archived ones too`() {
        val reporter = user(XdUserType.REPORTER)
        val archived = helpdeskProject(reporter, archived = true)
        // A reporter gets no projects even though it is in the team of an archived help-desk
        // project.
        asUser(reporter) { assertTrue(XdHelpdeskProjectsFolder.get().queryProjects.toList().isEmpty()) }
        // With no principal the folder lists every help-desk project, including archived ones.
        asUser(null) { assertTrue(archived in XdHelpdeskProjectsFolder.get().queryProjects.toList()) }
    }

    @Test
    fun `the helpdesk folder is readable only by members of a helpdesk team`() {
        val agent = user()
        val reporter = user(XdUserType.REPORTER)
        helpdeskProject(agent, reporter)
        val outsider = user()
        newProject().also { p -> transactional { p.team.users.add(outsider) } }
        transactional {
            val folder = XdHelpdeskProjectsFolder.get()
            // Agents may read the folder but not update it; a reporter in the same team and an
            // outsider in a plain project may not read it.
            assertTrue(security.isAccessible(folder, Operation.READ, agent))
            assertFalse(security.isAccessible(folder, Operation.UPDATE, agent))
            assertFalse(security.isAccessible(folder, Operation.READ, reporter))
            assertFalse(security.isAccessible(folder, Operation.READ, outsider))
        }
    }

    @Test
    fun `ticket folders are system folders over helpdesk projects, served without own issues`() {
        val project = helpdeskProject()
        transactional {
            for (folder in listOf<XdWatchFolder>(XdTicketCcFolder.get(), XdTicketAssigneeFolder.get())) {
                // Both ticket folders are system folders owned by the search user and not
                // explicit, and their project scope includes every help-desk project.
                assertEquals(XdSearchUser.get(), folder.owner)
                assertFalse(folder.explicit)
                assertTrue(project in folder.queryProjects.toList())
            }
            val cc = XodusDatabase.wrap(mappedType(XdTicketCcFolder), XdTicketCcFolder.get().entity) as TicketCCWatchFolder
            val assignee = XodusDatabase.wrap(mappedType(XdTicketAssigneeFolder), XdTicketAssigneeFolder.get().entity) as TicketAssigneeWatchFolder
            assertEquals("Tickets I am CCed on", cc.name)
            assertEquals("Tickets assigned to me", assignee.name)
            // The name setter has no effect; the wrapper still gives the fixed name.
            cc.name = "Other"
            assertEquals("Tickets I am CCed on", cc.name)
            assertEquals(XdTicketCcFolder.get().xdId, cc.fqFolderId)
            assertEquals(XdTicketAssigneeFolder.get().xdId, assignee.fqFolderId)
            for (folder in listOf<WatchFolder>(cc, assignee)) {
                assertEquals("tickets", folder.getUrlPrefix())
                // The REST wrappers serve no issues and no query of their own, and cannot be
                // deleted.
                assertFalse(folder.issues.iterator().hasNext())
                assertNull(folder.query)
                assertFalse(folder.isDeletable)
            }
            // The assignee folder notifies on all three events; the CC folder on all of them
            // except new issues.
            val all = listOf(RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_COMMENT_POST)
            assertEquals(all, assignee.getNotificationsRules())
            assertEquals(all - RuleType.NOTIFY_ON_NEW_ISSUE, cc.getNotificationsRules())
        }
    }

    @Test
    fun `subscriptions are made, reused and found per user with their flags, never for special users`() {
        val agent = user()
        transactional {
            // A new user gets both subscriptions when created.
            val assigneeRule = XdTicketAssigneeFolder.findSubscription(agent)!!
            val ccRule = XdTicketCcFolder.findSubscription(agent)!!
            // The assignee rule's mask is the OR of the three rule masks; the CC rule carries only
            // the comment-post bit.
            assertEquals(RuleType.NOTIFY_ON_NEW_ISSUE.mask or RuleType.NOTIFY_ON_ISSUE_UPDATE.mask or RuleType.NOTIFY_ON_COMMENT_POST.mask, assigneeRule.mask)
            assertEquals(RuleType.NOTIFY_ON_COMMENT_POST.mask, ccRule.mask)
            // getOrCreate reuses the two rules the user already has, so the count stays at 2.
            getOrCreateTicketSubscriptions(agent)
            assertEquals(2, agent.watchRules.toList().size)
            // createTicketSubscriptions adds without looking for existing rules, so the count
            // doubles to 4.
            createTicketSubscriptions(agent)
            assertEquals(4, agent.watchRules.toList().size)

            val guest = XdUser.findUser(XdUser.GUEST_LOGIN)!!
            // For the guest user neither call creates a subscription.
            createTicketSubscriptions(guest)
            getOrCreateTicketSubscriptions(guest)
            assertNull(XdTicketCcFolder.findSubscription(guest))
            assertNull(XdTicketAssigneeFolder.findSubscription(guest))
        }
    }

    @Test
    fun `the refactoring gives both subscriptions to non-reporters without rules only`() {
        val bare = user()
        val partial = user()
        val reporter = user(XdUserType.REPORTER)
        transactional {
            // bare loses every rule, while partial keeps its CC rule and loses only the assignee
            // one.
            bare.watchRules.toList().forEach { it.delete() }
            XdTicketAssigneeFolder.findSubscription(partial)!!.delete()
        }
        RefactoringCreateActorSubscriptions().apply()
        transactional {
            assertEquals(RuleType.NOTIFY_ON_COMMENT_POST.mask, XdTicketCcFolder.findSubscription(bare)!!.mask)
            assertTrue(XdTicketAssigneeFolder.findSubscription(bare) != null)
            // A user that still has one ticket rule gets nothing from the refactoring, even though
            // its assignee rule is missing.
            assertNull(XdTicketAssigneeFolder.findSubscription(partial))
            // Reporters are skipped, so this one stays without rules.
            assertTrue(reporter.watchRules.toList().isEmpty())
        }
    }

    @Test
    fun `ticket folders are shown and readable to members who can read a helpdesk project, not to reporters or guests`() {
        val agent = user()
        val reporter = user(XdUserType.REPORTER)
        val guest = transactional { XdUser.findUser(XdUser.GUEST_LOGIN)!! }
        // The guest joins the team so that its refusal comes from being the guest and not from
        // being outside the team.
        val project = helpdeskProject(agent, reporter, guest)
        val outsider = user()
        // Picks the help-desk provider out of every VisibleWatchFoldersProvider bean by its type.
        val provider = beans<VisibleWatchFoldersProvider>().single { it is jetbrains.youtrack.helpdesk.plugin.HelpdeskVisibleWatchFoldersProvider }
        try {
            transactional {
                assertEquals(setOf(XdTicketCcFolder.get(), XdTicketAssigneeFolder.get()), provider.getVisibleFoldersUnsorted(agent).toList().toSet())
                // reporter, guest and outsider each see no ticket folders.
                for (nobody in listOf(reporter, guest, outsider)) assertTrue(provider.getVisibleFoldersUnsorted(nobody).toList().isEmpty())
                for (folder in listOf(XdTicketCcFolder.get(), XdTicketAssigneeFolder.get())) {
                    assertTrue(security.isAccessible(folder, Operation.READ, agent))
                    assertFalse(security.isAccessible(folder, Operation.UPDATE, agent))
                    assertFalse(security.isAccessible(folder, Operation.READ, reporter))
                }
            }
        } finally {
            // The guest user is shared by all tests, so it is taken out of the team even when an
            // assertion fails.
            transactional { project.team.users.remove(guest) }
        }
    }

    @Test
    fun `saved searches name a project's tickets and are found when the leader can read them or the team shares them`() {
        val project = newProject(HelpdeskProjectBuilder(Host.context.getBean(WorkflowProvider::class.java)))
        val other = user()
        transactional {
            val shortName = project.shortName
            val providers = listOf(NewTicketsQueryProvider(), OpenTicketsQueryProvider(), MyTicketsQueryProvider(), MyUnresolvedTicketsQueryProvider())
            assertEquals(listOf("${project.name}: New tickets", "${project.name}: Open tickets", "${project.name}: My tickets", "${project.name}: My unresolved tickets"),
                providers.map { it.getName(project) })
            // For example, the new-tickets query selects unresolved tickets of the project that
            // have no assignee, and the two "my" queries filter on Assignee: me.
            assertEquals(listOf("project: $shortName has: -Assignee #Unresolved", "project: $shortName #Unresolved", "project: $shortName Assignee: me", "project: $shortName Assignee: me #Unresolved"),
                providers.map { it.getQuery(project) })
            // The project comes from the help-desk builder, and each provider has a saved search
            // for it, owned by the admin, pinned by default and readable by the project team.
            val made = providers.map { it.getSavedQuery(project)!! }
            assertTrue(made.all { it.owner == Host.admin && it.pinnedByDefault && project.team in it.permittedReadUserGroups.toList() })
            made.forEach { it.delete() }

            val provider = beans<ProjectSavedQueryProvider>().single { it is NewTicketsQueryProvider }
            // With the searches deleted, getSavedQuery returns null here, so the searches checked
            // below are found, not created.
            assertNull(provider.getSavedQuery(project))
            fun search(owner: XdUser) = XdSavedQuery.new { name = provider.getName(project); query = provider.getQuery(project)!!; this.owner = owner }
            val shared = search(other)
            // A search with the right name and query but another owner is not found on its own.
            assertNull(provider.getSavedQuery(project))
            // tweakSearch pins the search and makes it found for the project.
            provider.tweakSearch(project, shared)
            assertTrue(shared.pinnedByDefault)
            assertEquals(shared, provider.getSavedQuery(project))
            shared.delete()
            val leaders = search(Host.admin)
            // A search owned by the admin is found without any tweak.
            assertEquals(leaders, provider.getSavedQuery(project))
        }
    }

    @Test
    fun `saved searches need an enabled help desk and, but for open tickets, an assignee field`() {
        val plain = newProject()
        transactional {
            val providers = listOf(NewTicketsQueryProvider(), OpenTicketsQueryProvider(), MyTicketsQueryProvider(), MyUnresolvedTicketsQueryProvider())
            // With the help desk disabled every provider returns a null query.
            assertEquals(listOf(null, null, null, null), providers.map { it.getQuery(plain) })
            plain.helpDeskSettings.enabled = true
            // Once the help desk is enabled, only the open-tickets query appears; the other three
            // still return null on this plain project.
            assertEquals(listOf(null, "project: ${plain.shortName} #Unresolved", null, null), providers.map { it.getQuery(plain) })
        }
    }

    @Test
    fun `all issues and all tickets give their queries in a locale`() {
        // Maps each default query provider's id to its English query.
        val queries = beans<DefaultSavedQueryProvider>().associate { it.id to it.getQuery(Locale.ENGLISH) }
        assertEquals("document type: Issue", queries["allIssues"])
        assertEquals("document type: Ticket", queries["allTickets"])
    }

    /**
     * single() fails unless exactly one mapping bean exists for the persistent type.
     */
    private fun mappedType(type: kotlinx.dnq.XdEntityType<*>) = beans<IssueFoldersMappingExtension>().single { it.entityType == type }.type
}
