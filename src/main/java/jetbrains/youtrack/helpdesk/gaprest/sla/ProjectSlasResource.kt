/*
 * Serves a project's SLA rule configurations as a REST sequence that can be read, added to,
 * reordered and deleted. Reads come from the project's help desk settings. Adding a rule attaches
 * its plugin entry to the project and appends it to the stored rule order. Replacing the list
 * rewrites that order from the submitted configuration ids. Both updating and replacing require
 * UPDATE access to the project for the logged-in user.
 */
package jetbrains.youtrack.helpdesk.gaprest.sla

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.helpdesk.gaprest.ProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.sortedSlaRuleEntities
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.attach
import kotlin.reflect.KClass

class ProjectSlasResource(
    val projectHelpDeskSettings: ProjectHelpDeskSettings
) :
    RootEntitySequenceResource<ProjectSla>,
    SequenceReplacer<ProjectSla> {

    override fun getBaseType(): KClass<out ProjectSla> {
        return ProjectSla::class
    }

    override fun getAll(): Sequence<ProjectSla> {
        return projectHelpDeskSettings.projectSlas.asSequence()
    }

    override fun doApply(entity: ProjectSla): ProjectSla {
        val rule = retrieveSlaRule(entity)

        val project = projectHelpDeskSettings.project.xdEntity
        val config = rule.attach(project)

        val projectHDSettings = projectHelpDeskSettings.xdEntity
        // The order passed is the project's current sorted entries with the newly attached rule
        // appended, so a rule added here comes after the existing ones.
        projectHDSettings.setRulesOrder(project.sortedSlaRuleEntities.map { it.entry } + rule)

        return XodusDatabase.wrap(ProjectSla::class.java, config.entity)
    }

    /**
     * Resolves the pluggable object named in the request to its stored plugin entry, which is what
     * gets attached to the project.
     */
    private fun retrieveSlaRule(entity: ProjectSla): XdPluginEntry {
        val wrappedRule = entity.pluggableObject.find()
        return wrappedRule.xdEntity
    }

    override fun doSet(newValue: List<ProjectSla>): Sequence<ProjectSla> {
        val settings = projectHelpDeskSettings.xdEntity
        // entries of configurations that no longer exist are skipped
        val destination = newValue.mapNotNull {
            XdPluginEntryConfiguration.tryFindById(it.id)?.entry
        }
        settings.setRulesOrder(destination)

        // The result is read back from the settings, so it reflects the order actually stored,
        // without the skipped ids.
        return projectHelpDeskSettings.projectSlas.asSequence()
    }

    override fun assertUpdateAccess() {
        val project = projectHelpDeskSettings.project
        assertAccess(project.xdEntity.isAccessible(Operation.UPDATE, loggedInUser))
    }

    /**
     * Replacing the whole list needs the same project UPDATE permission as any other change.
     */
    override fun assertReplaceAccess() = assertUpdateAccess()

    override fun doDelete(entity: ProjectSla) {
        entity.xdEntity.delete()
    }
}
