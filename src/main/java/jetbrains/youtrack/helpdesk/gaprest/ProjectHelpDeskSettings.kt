/*
 * Exposes a project's help desk settings as a REST entity backed by an XdProjectHelpDeskSettings
 * record, with delegates that wrap the linked project, SLA rules, calendar, feedback forms and
 * agents as resources. Reads pull values from xdEntity on demand. updateFrom copies an incoming
 * settings entity field by field: the enabled flag, the calendar when provided, the agents and the
 * default form link. Before the agents are applied, each incoming agent is resolved with
 * findSecured and passed through the team and license checks.
 */
package jetbrains.youtrack.helpdesk.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPlugin
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.helpdesk.gaprest.calendar.SimpleCalendar
import jetbrains.youtrack.helpdesk.gaprest.form.FeedbackForm
import jetbrains.youtrack.helpdesk.gaprest.sla.ProjectSla
import jetbrains.youtrack.helpdesk.gaprest.sla.ProjectSlasResourceFactory
import jetbrains.youtrack.helpdesk.listeners.ProjectHelpDeskAgents
import jetbrains.youtrack.helpdesk.listeners.ensureAgentLicense
import jetbrains.youtrack.helpdesk.listeners.ensureIsInProjectTeam
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.sortedSlaRuleEntities

open class ProjectHelpDeskSettings() : DatabaseEntity(), ProjectPlugin {

    override val xdEntity: XdProjectHelpDeskSettings by entityDelegate()

    override fun isAccessible(): Boolean = true

    /**
     * Updates are allowed only when the owning project permits settings changes, even though reads
     * are always accessible.
     */
    override fun canUpdate() = project.canUpdateSettings()

    public var enabled: Boolean by boolean()

    /**
     * Read-only and derived from the backing record, so clients cannot reassign the project.
     */
    public open val project: Project by readOnlyDelegate {
        XodusDatabase.wrap(Project::class.java, xdEntity.project.entity)
    }

    /**
     * List order follows sortedSlaRuleEntities, not the order in which the rules were stored.
     */
    public open val projectSlas: List<ProjectSla> by readOnlyDelegate {
        xdEntity.project.sortedSlaRuleEntities.map { XodusDatabase.wrap(ProjectSla::class.java, it.entity) }
    }.resource(ProjectSlasResourceFactory)

    /**
     * Editable rather than replaceable: incoming changes are copied into this existing calendar
     * entity by updateFrom.
     */
    public open val calendar: SimpleCalendar by editableDelegate {
        XodusDatabase.wrap(SimpleCalendar::class.java, xdEntity.calendar.entity)
    }

    public open var feedbackForms: Collection<FeedbackForm> by child_many(FeedbackForm::class.java, FeedbackForm::parent)
            .resource(FeedBackFormResourceFactory)

    public var defaultForm: FeedbackForm? by directed(FeedbackForm::class.java)

    // Agents are only exposed while the help desk is enabled for the project
    public open var agents: Collection<User> by delegate {
        // When disabled, a fresh empty list is returned, so readers see no agents even if some are
        // stored.
        OneWayDelegateImpl({ self: ProjectHelpDeskSettings, _: String, _: Class<out User>? ->
            if (self.enabled) ProjectHelpDeskAgents(self) else ArrayList<User>()
        }, User::class.java, LinkMetaData())
    }.resource(AgentsResourceFactory)

    override fun updateFrom(that: Entity) {
        // Throws ClassCastException if an entity of another type is passed.
        that as ProjectHelpDeskSettings
        apply(that, ProjectHelpDeskSettings::enabled)
        // A request that omits calendar leaves the current calendar untouched.
        if (that.provides(ProjectHelpDeskSettings::calendar)) {
            calendar.updateFrom(that.calendar)
        }
        applyCollection(that, ProjectHelpDeskSettings::agents) {
            it.agents.map { agent ->
                agent.findSecured().apply {
                    // Inside apply, this is the agent, so the outer settings' project is reached
                    // through the labelled this.
                    xdEntity.ensureIsInProjectTeam(this@ProjectHelpDeskSettings.project.xdEntity)
                    xdEntity.ensureAgentLicense()
                }
            }
        }
        applyLink(that, ProjectHelpDeskSettings::defaultForm)
    }

}
