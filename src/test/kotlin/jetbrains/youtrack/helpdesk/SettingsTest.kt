/*
 * Checks how help-desk projects are set up and configured: the hidden project template and the
 * fields, bundles, default feedback form and workflows its builder creates, the refactorings that
 * convert projects, reading and partly updating settings through the project plugin extension,
 * cloning, the help-desk API and the translated value names. Projects and users get names from one
 * atomic counter shared by all tests, so each name is unique in the shared database. Most tests
 * commit their setup in one transaction and assert in a later one, so they see stored state;
 * update tests also check that a refused update leaves nothing behind.
 */
package jetbrains.youtrack.helpdesk

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.group.singleGroupFieldType
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.*
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.globalSettings.TimeZoneDescriptor
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.api.heldesk.HelpdeskApi
import jetbrains.youtrack.api.l10n.IdBasedTranslatableEnum
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType.HELPDESK
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.helpdesk.gaprest.*
import jetbrains.youtrack.helpdesk.gaprest.calendar.*
import jetbrains.youtrack.helpdesk.gaprest.form.FeedbackForm
import jetbrains.youtrack.helpdesk.persistent.*
import jetbrains.youtrack.helpdesk.plugin.*
import jetbrains.youtrack.helpdesk.refactoring.*
import jetbrains.youtrack.helpdesk.templates.helpdeskProjectTemplate
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.start.Host
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.atomic.AtomicInteger

class SettingsTest : HostTest() {
    /**
     * The default name and the short name take separate counter values, for example "Desk 3" with
     * HD4; the builder runs inside the transaction with the admin as leader.
     */
    private fun helpdeskProject(name: String = "Desk ${counter()}"): XdProject = transactional {
        helpdeskProjectTemplate.getProjectBuilder().apply { this.name = name; shortName = "HD${counter()}"; leader = Host.admin }.buildProject()
    }

    /**
     * incrementAndGet makes the first value 1 and never repeats a value across tests.
     */
    private fun counter() = n.incrementAndGet()

    /**
     * Finds the project field by its prototype name; first throws if there is none, and the cast
     * fails for a field without a bundle.
     */
    private fun XdProject.field(name: String) = fields.toList().first { it.prototype.name == name } as XdBundleProjectCustomField

    /**
     * Bundle elements in ordinal order; the !! throws if the field has no bundle.
     */
    private fun XdBundleProjectCustomField.elements() = bundle!!.children.toList().map { it as XdLocalizableField }.sortedBy { it.ordinal }

    /**
     * Reads settings the way the REST layer does, by wrapping the project entity and asking the
     * plugin extension bean for its settings object.
     */
    private fun settingsOf(project: XdProject): ProjectHelpDeskSettings =
        Host.context.getBean(HelpDeskProjectPluginExtension::class.java).get(XodusDatabase.wrap(Project::class.java, project.entity))

    private fun newUser(): XdUser = transactional { XdUser.new { login = "settings-user-${counter()}" } }

    /**
     * Picks the calendar day with the given dayOfWeek; first throws if the calendar has no such
     * day.
     */
    private fun XdProject.day(dayOfWeek: Int) = helpDeskSettings.calendar.days.toList().first { it.dayOfWeek == dayOfWeek }

    @Test
    fun `the template stays behind the licence and its builder makes a whole help-desk project`() {
        assertFalse(helpdeskProjectTemplate.getVisible())
        // Creating through the template is refused with the invalid-licence message, while the
        // builder below makes a project anyway.
        val refusal = assertThrows<LocalizedBadRequestException> { helpdeskProjectTemplate.assertCanCreate() }
        assertEquals(localizer.localizedMsg("jetbrains.youtrack.helpdesk.error.invalid_license"), refusal.message)

        val project = helpdeskProject()
        transactional {
            assertEquals(HELPDESK, project.type)
            assertTrue(project.helpDeskSettings.enabled)
            // Exactly these four fields are attached to the new project.
            assertEquals(setOf("Assignee", "Priority", "Type", "State"), project.fields.toList().map { it.prototype.name }.toSet())
            val (priority, type, state) = listOf("Priority", "Type", "State").map { project.field(it) }
            assertEquals(listOf("Urgent", "High", "Normal", "Low"), priority.elements().map { it.name })
            assertEquals(listOf("Question", "Incident", "Problem", "Task"), type.elements().map { it.name })
            val states = state.elements().map { it as XdState }
            assertEquals(listOf("New", "Open", "Pending", "On hold", "Solved", "Duplicate"), states.map { it.name })
            // States are numbered 0 to 5 with no gaps, and only Solved and Duplicate count as
            // resolved.
            assertEquals((0..5).toList(), states.map { it.ordinal })
            assertEquals(listOf("Solved", "Duplicate"), states.filter { it.isResolved }.map { it.name })
            assertEquals("An agent is working on the ticket", states[1].description)
            // Each bundle field has one default value: Normal, Question and New.
            assertEquals(listOf("Normal", "Question", "New"), listOf(priority, type, state).map { it.defaultValues.toList().single().name })

            // The default form is titled after the project, authored by the admin and uses the
            // localized confirmation text.
            val form = project.helpDeskSettings.defaultForm!!
            assertEquals("${project.name} Feedback", form.title)
            assertEquals(Host.admin, form.author)
            assertEquals(localizer.localizedMsg("helpdesk.form.confirmation"), form.confirmationText)
            val blocks = form.blocks.toList().sortedBy { it.ordinal }
            // Blocks sorted by ordinal start with e-mail, summary and description, followed by one
            // custom-field block each for Priority and Type.
            assertEquals(listOf(XdEmailFeedbackFormBlock::class, XdSummaryFeedbackFormBlock::class, XdDescriptionFeedbackFormBlock::class),
                blocks.take(3).map { it::class })
            assertEquals(listOf(priority, type), blocks.drop(3).map { (it as XdCustomFieldFeedbackBlock).projectField })
            // blocks[4] is the Type block, which carries its question as description.
            assertEquals("What kind of request is this?", blocks[4].description)

            val workflows = XdProjectPluginConfiguration.filter { it.project eq project }.toList().map { it.plugin.name }
            // A workflow matches if its name equals the expected one or ends with a dash and that
            // name.
            listOf("duplicates", "helpdesk", "spam").forEach { name -> assertTrue(workflows.any { it == name || it.endsWith("-$name") }, name) }
        }
    }

    @Test
    fun `a taken bundle name gets a unique one, and a type field that is no bundle field gets no type block`() {
        val name = "Clash ${counter()}"
        val first = helpdeskProject(name)
        // Temporarily makes the Type prototype a group field, so the second project gets a Type
        // field without a bundle.
        val oldType = transactional { issueType.prototype.type.also { issueType.prototype.type = singleGroupFieldType } }
        // The finally restores the old type even if building the project fails.
        val second = try { helpdeskProject(name) } finally { transactional { issueType.prototype.type = oldType } }
        transactional {
            // The second project's priority bundle would clash with the first one's name, so it
            // gets the suffix " 1".
            assertEquals(listOf("$name priorities", "$name priorities 1"), listOf(first, second).map { it.field("Priority").bundle!!.name })
            val blocks = second.helpDeskSettings.defaultForm!!.blocks.toList()
            // Four blocks with ordinals 0 to 3 show the Type block is left out without leaving a
            // gap.
            assertEquals(listOf(0, 1, 2, 3), blocks.map { it.ordinal }.sorted())
            assertEquals(listOf(second.field("Priority")), blocks.filterIsInstance<XdCustomFieldFeedbackBlock>().map { it.projectField })
        }
    }

    @Test
    fun `the refactorings make projects with enabled settings help-desk projects and skip a missing workflow`() {
        val refactorings = Host.context.getBean(HelpdeskRefactoringList::class.java).refactorings
        val (enabled, disabled) = listOf(newProject(), newProject())
        // Only the first project has enabled settings before the refactoring runs.
        transactional { enabled.helpDeskSettings.enabled = true }
        transactional { refactorings.filterIsInstance<RefactoringSetupHelpDeskProjectSettings>().single().apply() }
        // The setup refactoring turns only the enabled project into a help-desk project.
        transactional { assertEquals(listOf(true, false), listOf(enabled, disabled).map { it.type == HELPDESK }) }
        val reattach = refactorings.filterIsInstance<RefactoringReattachHelpdeskWorkflow>().single()
        transactional { reattach.apply() }
        // The reattach refactoring is expected to finish without being marked applied.
        assertFalse(reattach.isApplied)
    }

    @Test
    fun `settings are read and updated through the project extension, only where sent, by those who may update the project`() {
        val project = helpdeskProject()
        // A second form in the same settings becomes the new default below.
        val other = transactional { XdFeedbackForm.new { parent = project.helpDeskSettings; title = "Other" } }
        val monday = transactional { project.day(1).xdId }
        transactional {
            val settings = settingsOf(project)
            assertTrue(settings.enabled && settings.canUpdate())
            // updateFrom changes only the values marked with send; every day is sent by id, but
            // only Monday also sends workStarts.
            settings.updateFrom(ProjectHelpDeskSettings().apply {
                send("enabled", false)
                send("defaultForm", FeedbackForm().apply { send("id", other.xdId) })
                send("calendar", SimpleCalendar().apply {
                    send("timezone", TimeZoneDescriptor("Asia/Tokyo"))
                    send("days", settings.calendar.days.map { day ->
                        SimpleCalendarDay().apply { send("id", day.id); if (day.id == monday) send("workStarts", 600) }
                    })
                })
            })
        }
        transactional {
            assertFalse(project.helpDeskSettings.enabled)
            assertEquals(other, project.helpDeskSettings.defaultForm)
            assertEquals("Asia/Tokyo", settingsOf(project).calendar.timezone.id)
            val days = project.helpDeskSettings.calendar.days.toList().sortedBy { it.dayOfWeek }
            // Only Monday moves to 600; the other days keep the template's 540.
            assertEquals(listOf(540, 600, 540, 540, 540, 540, 540), days.map { it.workStarts })
            // Days keep workEnds 1080 and stay active because those values were not sent.
            assertTrue(days.all { it.workEnds == 1080 && it.active })
        }
        val user = newUser()
        principalManager.setPrincipal(user)
        // A user outside the project team may not update its settings; joining the team grants it.
        assertFalse(transactional { settingsOf(project).canUpdate() })
        transactional { project.team.users.add(user) }
        assertTrue(transactional { settingsOf(project).canUpdate() })
    }

    @Test
    fun `a bad calendar is refused and nothing of the update is stored`() {
        val project = helpdeskProject()
        val monday = transactional { project.day(1).xdId }
        fun update(name: String, value: Any) = transactional {
            val calendar = SimpleCalendar().apply { send(name, value) }
            settingsOf(project).updateFrom(ProjectHelpDeskSettings().apply { send("enabled", false); send("calendar", calendar) })
        }
        // A Monday ending at 300, before its start, breaks a constraint and the transaction fails.
        assertThrows<ConstraintsValidationException> { update("days", listOf(SimpleCalendarDay().apply { send("id", monday); send("workEnds", 300) })) }
        // An unknown time zone id makes the update fail with NullPointerException.
        assertThrows<NullPointerException> { update("timezone", TimeZoneDescriptor("Nowhere/Else")) }
        // enabled is still true although false was sent first, so a failed update stores nothing;
        // the template leaves timezoneId null.
        transactional { assertTrue(project.helpDeskSettings.enabled && project.helpDeskSettings.calendar.timezoneId == null) }
    }

    @Test
    fun `cloning copies the help-desk setup to the target project`() {
        val source = helpdeskProject()
        val (agent, reporter) = listOf(newUser(), newUser())
        transactional {
            source.helpDeskSettings.agents.add(agent)
            source.helpDeskSettings.reporters.add(reporter)
            source.restricted = true
            source.helpDeskSettings.calendar.timezoneId = "Europe/Paris"
            source.day(0).active = false
        }
        val target = newProject()
        // The clone handler copies from source to target in one transaction.
        transactional { Host.context.getBean(HelpdeskProjectCloneHandler::class.java).clone(source, target) }
        transactional {
            val settings = target.helpDeskSettings
            // Enabled settings and the restricted flag both reach the target.
            assertTrue(settings.enabled && target.restricted)
            assertEquals(listOf(agent, reporter), listOf(settings.agents, settings.reporters).map { it.toList().single() })
            assertEquals("Europe/Paris", settings.calendar.timezoneId)
            // Only the day switched off in the source is inactive in the target.
            assertEquals(listOf(0), settings.calendar.days.toList().filter { !it.active }.map { it.dayOfWeek })
        }
    }

    @Test
    fun `the help-desk api answers for the host and the translations name the help-desk values`() {
        val api = Host.context.getBean("helpdeskApi") as HelpdeskApi
        val project = newProject()
        val user = newUser()
        // Adding the user to the settings' agents alone does not make the API report an agent;
        // makeAgent does.
        transactional { project.helpDeskSettings.agents.add(user) }
        assertFalse(transactional { api.isAgent(project, user) })
        transactional { api.makeAgent(project, user) }
        assertTrue(transactional { api.isAgent(project, user) })
        // Creating a help-desk project makes isHelpdeskEnabled report true.
        helpdeskProject()
        assertTrue(transactional { api.isHelpdeskEnabled() })

        val values = Host.context.getBean(HelpdeskTranslationsProvider::class.java).values
            .map { localizer.localizedMsg((it as IdBasedTranslatableEnum).localizationId) }
        // The provider's values are expected in exactly this order, without Normal, Open,
        // Duplicate or Task.
        assertEquals(listOf("High", "Low", "Urgent", "New", "On hold", "Pending", "Solved", "Question", "Incident", "Problem"), values)
    }

    companion object {
        /**
         * One counter for all tests, used by counter() for unique project and user names.
         */
        private val n = AtomicInteger()
    }
}
