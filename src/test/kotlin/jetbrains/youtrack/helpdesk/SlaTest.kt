/*
 * Exercises the help-desk SLA support on a running host: business-minute deadline arithmetic,
 * pausing, workflow SLA rules written as JavaScript, and the REST views of SLA fields and of the
 * project's SLA list. Time is frozen through systemTimeService.fixedNow, which clock sets and
 * resetClock clears after each test, so enter times, pauses and deadlines come out as exact
 * instants. helpdeskProject, field and rule build fixtures in their own transactions, while
 * newTicket must run inside one. Creating a ticket is what lets attached rules enter it, and
 * queued breach events are delivered by hand through scheduledEventsQueue.deliverDue.
 */
package jetbrains.youtrack.helpdesk

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.SlaProjectFieldsProvider
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.plugin.IssueCopyHandler
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.helpdesk.gaprest.ProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.gaprest.field.SlaIssueCustomField
import jetbrains.youtrack.helpdesk.gaprest.sla.ProjectSla
import jetbrains.youtrack.helpdesk.gaprest.sla.ProjectSlasResource
import jetbrains.youtrack.helpdesk.gaprest.sla.ProjectSlasResourceFactory
import jetbrains.youtrack.helpdesk.gaprest.sla.SlaPluggableObject
import jetbrains.youtrack.helpdesk.persistent.XdCalendar24x7
import jetbrains.youtrack.helpdesk.persistent.afterMinutes
import jetbrains.youtrack.helpdesk.persistent.currentSla
import jetbrains.youtrack.helpdesk.persistent.currentSlaPausedTime
import jetbrains.youtrack.helpdesk.persistent.getCurrentSlaEnterTime
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.instance
import jetbrains.youtrack.helpdesk.persistent.pauseSLA
import jetbrains.youtrack.helpdesk.persistent.resumeSLA
import jetbrains.youtrack.helpdesk.persistent.slaCalendar
import jetbrains.youtrack.scripts.checker.problem.fix.FieldQuickFixListener
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.start.Host
import jetbrains.youtrack.workflow.scheduled.scheduledEventsQueue
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.atomic.AtomicInteger
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

class SlaTest : HostTest() {
    /**
     * Tests that call clock leave fixedNow set; clearing it here keeps the frozen instant from
     * leaking into the next test.
     */
    @AfterEach
    fun resetClock() {
        systemTimeService.fixedNow = null
    }

    /** Local time in the projects' zone, e.g. "2024-01-08T10:00" (a Monday). */
    private fun at(local: String): Long = LocalDateTime.parse(local).toDateTime(DateTimeZone.forID("Europe/Berlin")).millis

    /**
     * Freezes the host clock at a Berlin local time; pauseSLA, resumeSLA and ticket creation read
     * their instant from it.
     */
    private fun clock(local: String) {
        systemTimeService.fixedNow = at(local)
    }

    /** A help-desk project working 9-18 in Berlin, Saturday off and Sunday without working time. */
    private fun helpdeskProject(): XdProject = newProject().also { project ->
        transactional {
            // Workday bounds are minutes after midnight, so the defaults 540 and 1080 mean 9:00
            // and 18:00.
            project.type = XdProjectType.HELPDESK
            project.helpDeskSettings.enabled = true
            val calendar = project.helpDeskSettings.calendar
            calendar.timezoneId = "Europe/Berlin"
            // Day 6 is switched off entirely, while day 0 keeps its start of 540 and gets an end
            // of 540. That makes it an active day with zero working minutes, so the calendar
            // exercises both ways of skipping a day.
            calendar.days.filter { it.dayOfWeek eq 6 }.first().active = false
            calendar.days.filter { it.dayOfWeek eq 0 }.first().workEnds = 540
        }
    }

    /**
     * Each call makes a fresh prototype and attaches it to the project. The type's id and
     * presentation both take the given string, here the same strings the scripts' requirements
     * declare.
     */
    private fun field(project: XdProject, name: String, type: String): XdProjectCustomField = transactional {
        XdCustomFieldPrototype.new { this.name = name; this.type = CustomFieldType(type, type) }.findOrCreateProjectCustomField(project)
    }

    /** A workflow app with one rule entry of the script, attached to the project. */
    private fun rule(project: XdProject, script: String): XdPluginEntry = transactional {
        // The shared counter keeps app and entry names distinct across calls.
        val n = counter.incrementAndGet()
        val app = XdPlugin.new { name = "sla-app-$n" }
        // Attaching makes the rule run for the project's tickets. An empty script still yields an
        // entry that can be set as a ticket's currentSla.
        XdPluginEntry.new { name = "rule-$n"; plugin = app; this.script = script }.also { it.attach(project) }
    }

    /** The "Reply by" and "SLA status" fields and the FIRST_REPLY rule; breach events left queued find their field. */
    private fun firstReply(project: XdProject) =
        Triple(field(project, "Reply by", "date and time"), field(project, "SLA status", "string"), rule(project, FIRST_REPLY))

    /**
     * Must be called inside a transaction. With Host.admin as reporter, the FIRST_REPLY guard
     * passes in these tests.
     */
    private fun newTicket(project: XdProject, summary: String = "Printer is down") =
        XdIssue.new { this.project = project; this.summary = summary; reporter = Host.admin }

    private fun ticket(project: XdProject, summary: String = "Printer is down"): XdIssue = transactional { newTicket(project, summary) }

    @Test
    fun `afterMinutes walks the business hours, skips days without working time and paused time`() {
        val project = helpdeskProject()
        // The empty-script rule only serves as a value for currentSla, which pauseSLA requires.
        val sla = rule(project, "")
        transactional {
            val issue = newTicket(project)
            issue.currentSla = sla
            val calendar = project.slaCalendar!!
            // Friday 12th 17:00 plus 120 minutes: 60 until 18:00, Saturday inactive, Sunday
            // without working time, and the other 60 end Monday 15th at 10:00.
            assertEquals(at("2024-01-15T10:00"), issue.afterMinutes(at("2024-01-12T17:00"), 120, calendar, false))

            // The 700 ms are dropped, because the stored pause start is truncated to whole
            // seconds.
            clock("2024-01-08T10:00:30.700")
            issue.pauseSLA()
            assertEquals(at("2024-01-08T10:00:30"), issue.currentSlaPausedTime)
            clock("2024-01-09T10:00")
            issue.resumeSLA()
            assertNull(issue.currentSlaPausedTime)
            // Without counting pauses the pause is ignored: Monday 10:00:30 to 18:00 uses 479.5
            // minutes, and the remaining 120.5 end Tuesday at 11:00:30.
            assertEquals(at("2024-01-09T11:00:30"), issue.afterMinutes(at("2024-01-08T10:00:30"), 600, calendar, false))
            // Counting pauses skips the time paused from Monday 10:00:30 until the Tuesday 10:00
            // resume. Tuesday 10:00 to 18:00 gives 480 minutes, and the last 120 end Wednesday at
            // 11:00.
            assertEquals(at("2024-01-10T11:00"), issue.afterMinutes(at("2024-01-08T10:00:30"), 600, calendar, true))
            // The 24x7 calendar counts straight across midnight and keeps the seconds.
            assertEquals(at("2024-01-14T00:00:30"), issue.afterMinutes(at("2024-01-13T23:59:30"), 1, XdCalendar24x7.instance(), false))
            clock("2024-01-13T23:00")
            issue.pauseSLA()
            clock("2024-01-14T01:00")
            issue.resumeSLA()
            // Saturday 22:00 plus 120 minutes with the 23:00–01:00 pause skipped: 60 minutes
            // before the pause, 60 after it, ending Sunday 02:00.
            assertEquals(at("2024-01-14T02:00"), issue.afterMinutes(at("2024-01-13T22:00"), 120, XdCalendar24x7.instance(), true))
        }
    }

    @Test
    fun `pausing needs a help-desk project and an SLA, a second pause keeps the first, a pause within a second counts nothing`() {
        val plain = newProject()
        val project = helpdeskProject()
        val sla = rule(project, "")
        transactional {
            // Only help-desk projects have an SLA calendar, and pausing a ticket outside one
            // throws.
            assertNull(plain.slaCalendar)
            val outside = newTicket(plain)
            assertThrows<IllegalStateException> { outside.pauseSLA() }
            val issue = newTicket(project)
            // A help-desk ticket with no current SLA cannot be paused either.
            assertThrows<IllegalStateException> { issue.pauseSLA() }
            issue.currentSla = sla
            clock("2024-01-08T10:00")
            issue.pauseSLA()
            clock("2024-01-08T11:00")
            // A second pause while already paused keeps the first start instead of moving it to
            // 11:00.
            issue.pauseSLA()
            assertEquals(at("2024-01-08T10:00"), issue.currentSlaPausedTime)
            // Counting pauses while the ticket is still paused is refused, even for zero minutes.
            assertThrows<IllegalStateException> { issue.afterMinutes(at("2024-01-08T10:00"), 0, project.slaCalendar!!, true) }
            val brief = newTicket(project).apply { currentSla = sla }
            clock("2024-01-08T12:00:00.100")
            // This pause ends 800 ms after it starts, inside the same second. It therefore counts
            // nothing, and 12:00 plus 60 minutes stays 13:00.
            brief.pauseSLA()
            clock("2024-01-08T12:00:00.900")
            brief.resumeSLA()
            assertEquals(at("2024-01-08T13:00"), brief.afterMinutes(at("2024-01-08T12:00"), 60, project.slaCalendar!!, true))
        }
    }

    @Test
    fun `a JavaScript SLA rule enters a new ticket, dates it in business hours and runs onBreach once when due`() {
        val project = helpdeskProject()
        // The fields and the rule exist before the ticket, so the rule can enter the ticket as it
        // is created.
        val (replyBy, status, sla) = firstReply(project)
        clock("2024-01-08T17:00")
        val issue = ticket(project)
        transactional {
            assertEquals(sla, issue.currentSla)
            assertEquals(at("2024-01-08T17:00"), issue.getCurrentSlaEnterTime())
            // Entered Monday 17:00: 60 working minutes run to 18:00, then 30 from Tuesday 9:00
            // give 9:30.
            assertEquals(at("2024-01-09T09:30"), replyBy.prototype.getValue(issue))
            // Only the date field counts as an SLA field; the string status field does not.
            assertEquals(listOf(true, false), listOf(replyBy, status).map { Host.context.getBean(SlaProjectFieldsProvider::class.java).isSlaField(it) })
        }
        // One minute before the deadline nothing fires, so the status stays empty.
        scheduledEventsQueue.deliverDue(at("2024-01-09T09:29"))
        transactional { assertNull(status.prototype.getValue(issue)) }
        scheduledEventsQueue.deliverDue(at("2024-01-09T09:30"))
        // onBreach appends to the status. A single "breached ReplyBy" after deliveries at and past
        // the deadline shows the breach ran once.
        scheduledEventsQueue.deliverDue(at("2024-01-09T09:31"))
        transactional { assertEquals("breached ReplyBy", status.prototype.getValue(issue)) }
    }

    @Test
    fun `when no rule's guard passes, the ticket's SLA and SLA dates are reset`() {
        val project = helpdeskProject()
        val replyBy = firstReply(project).first
        val issue = ticket(project)
        // A summary containing "closed" fails the guard on update, which clears the SLA, its enter
        // time and the Reply by date set on creation.
        transactional { issue.summary = "closed" }
        transactional {
            assertNull(issue.currentSla)
            assertNull(issue.getCurrentSlaEnterTime())
            assertNull(replyBy.prototype.getValue(issue))
        }
    }

    @Test
    fun `rules run in the project's order, the first passing one enters, and the SLA already entered acts`() {
        val project = helpdeskProject()
        val status = field(project, "SLA status", "string")
        val a = rule(project, marking("A"))
        val b = rule(project, marking("B"))
        // b is placed before a, although a was attached first.
        transactional { project.helpDeskSettings.setRulesOrder(listOf(b, a)) }
        val issue = ticket(project)
        // Both guards pass; b, first in the order, enters and runs onEnter.
        transactional { assertEquals(b to "B entered", issue.currentSla to status.prototype.getValue(issue)) }
        transactional { issue.summary = "Printer is still down" }
        // On a later change, the SLA already entered runs its action rather than entering again.
        transactional { assertEquals(b to "B acted", issue.currentSla to status.prototype.getValue(issue)) }
        // With a now first, the next change makes a the first passing rule, and it enters in place
        // of b.
        transactional { project.helpDeskSettings.setRulesOrder(listOf(a, b)); issue.summary = "Printer is down again" }
        transactional { assertEquals(a to "A entered", issue.currentSla to status.prototype.getValue(issue)) }
    }

    @Test
    fun `a copied ticket keeps the source's SLA and enter time instead of entering anew`() {
        val project = helpdeskProject()
        val status = field(project, "SLA status", "string")
        rule(project, marking("A"))
        // The source enters rule A at 10:00.
        clock("2024-01-08T10:00")
        val source = ticket(project)
        clock("2024-01-08T12:00")
        // Every IssueCopyHandler bean runs on the copy in the transaction that creates it, at
        // 12:00.
        val copy = transactional {
            newTicket(project).also { copy ->
                Host.context.getBeansOfType(IssueCopyHandler::class.java).values.forEach { it.handle(source, copy) }
            }
        }
        // The copy keeps the source's 10:00 enter time and gets A's action rather than onEnter.
        transactional { assertEquals(at("2024-01-08T10:00") to "A acted", copy.getCurrentSlaEnterTime() to status.prototype.getValue(copy)) }
    }

    @Test
    fun `a field a script's quick fix adds becomes private in help-desk projects only`() {
        val fixed = field(helpdeskProject(), "Reply by", "date and time")
        val plain = field(newProject(), "Reply by", "date and time")
        // Each quick-fix listener sees both fields; only the one in the help-desk project turns
        // private.
        transactional { Host.context.getBeansOfType(FieldQuickFixListener::class.java).values.forEach { it.fieldFixed(fixed); it.fieldFixed(plain) } }
        transactional { assertEquals(true to false, fixed.isPrivate to plain.isPrivate) }
    }

    /**
     * A ProjectSla carrying only an id, as a client refers to an existing list entry.
     */
    private fun sent(id: String) = ProjectSla().apply { send("id", id) }

    @Test
    fun `the SLA list keeps the stored order, attaches at the end, reorders dropping unknown ids, deletes, for project updaters`() {
        val project = helpdeskProject()
        val a = rule(project, marking("A"))
        val b = rule(project, marking("B"))
        // c shares a's app but is never attached, so it is absent from the list until applied.
        val c = transactional { XdPluginEntry.new { name = "c"; plugin = a.plugin; script = marking("C") } }
        val settings = transactional { XodusDatabase.wrap(ProjectHelpDeskSettings::class.java, project.helpDeskSettings.entity) }
        val list = ProjectSlasResourceFactory.getSubResourceForEntity(settings, ProjectHelpDeskSettings::projectSlas, null) as ProjectSlasResource
        // Maps each list entry through its pluggable object to the underlying rule entry.
        fun listed() = transactional { list.getAll().map { it.pluggableObject }.toList().map { (it as SlaPluggableObject).xdEntity } }
        // The list starts in attach order.
        assertEquals(listOf(a, b), listed())
        val configs = transactional { list.getAll().toList().map { it.id } }
        // Sends the second entry, an id matching no entry, then the first. The unknown id is
        // dropped and the others take the sent order.
        transactional { list.doSet(listOf(sent(configs[1]), sent("0-999999"), sent(configs[0]))) }
        assertEquals(listOf(b, a), listed())
        // Applying an entry whose pluggable object refers to c appends c at the end.
        transactional { list.doApply(ProjectSla().apply { send("pluggableObject", SlaPluggableObject().apply { send("id", c.xdId) }) }) }
        assertEquals(listOf(b, a, c), listed())
        // Deleting the first entry, b, leaves a and c in order.
        transactional { list.doDelete(XodusDatabase.wrap(ProjectSla::class.java, list.getAll().first().xdEntity.entity)) }
        assertEquals(listOf(a, c), listed())
        // The principal the test starts with passes. A newly created user with no project rights
        // is refused both update and replace.
        list.assertUpdateAccess()
        principalManager.setPrincipal(transactional { XdUser.new { login = "sla-user-${counter.incrementAndGet()}"; fullName = "User" } })
        assertThrows<ForbiddenException> { transactional { list.assertUpdateAccess() } }
        assertThrows<ForbiddenException> { transactional { list.assertReplaceAccess() } }
    }

    @Test
    fun `a ticket's SLA dates are shown read-only, and left out while empty`() {
        val project = helpdeskProject()
        firstReply(project)
        clock("2024-01-08T17:00")
        val entered = ticket(project)
        val closed = ticket(project, "closed")
        transactional {
            // The SLA date is shown as an SlaIssueCustomField carrying the computed 9:30 deadline.
            val shown = entered.asIssue.fields.single { it.name == "Reply by" } as SlaIssueCustomField
            assertEquals(at("2024-01-09T09:30"), shown.value)
            // Writing the field back through REST is refused as a bad request.
            assertThrows<BadRequestException> { shown.updateFrom(shown) }
            // The "closed" ticket never entered an SLA, so its empty Reply by field is not listed.
            assertTrue(closed.asIssue.fields.none { it.name == "Reply by" })
        }
    }

    /**
     * FIRST_REPLY's guard excludes summaries containing "closed" and reporters who are project
     * agents. Its onEnter sets ReplyBy to 90 working minutes after the enter time, counting
     * pauses, and onBreach appends "breached " plus the field alias to Status. marking always
     * passes and writes "<name> entered" on enter and "<name> acted" on action.
     */
    companion object {
        /**
         * Shared by rule and the user created in the SLA list test, keeping generated names unique
         * within the run.
         */
        private val counter = AtomicInteger()

        /** Tickets not closed and not reported by an agent must get a reply within 90 working minutes. */
        private val FIRST_REPLY = """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.sla({
              guard: function(ctx) { return ctx.issue.summary.indexOf('closed') < 0 && !ctx.project.isAgent(ctx.issue.reporter); },
              onEnter: function(ctx) {
                ctx.issue.fields.ReplyBy = ctx.issue.afterMinutes(ctx.issue.getCurrentSlaEnterTime(), 90, ctx.project.slaCalendar, true);
              },
              onBreach: function(ctx) { ctx.issue.fields.Status = (ctx.issue.fields.Status || '') + 'breached ' + ctx.breachedField; },
              requirements: { ReplyBy: { name: 'Reply by', type: 'date and time' }, Status: { name: 'SLA status', type: 'string' } }
            });
        """.trimIndent()

        /** A rule that always applies and writes what it did into the SLA status field. */
        private fun marking(name: String) = """
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.sla({
              guard: function(ctx) { return true; },
              onEnter: function(ctx) { ctx.issue.fields.Status = '$name entered'; },
              action: function(ctx) { ctx.issue.fields.Status = '$name acted'; },
              requirements: { Status: { name: 'SLA status', type: 'string' } }
            });
        """.trimIndent()
    }
}
