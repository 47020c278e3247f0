/*
 * Presents a project's help desk agents as a collection of User entities backed by the settings'
 * agents link and queried through the transient store's query engine. Adding a user first puts
 * them in the project team and makes them an agent, then links them. Removing one user or clearing
 * the list only unlinks.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.charisma.persistence.user.User
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.helpdesk.gaprest.ProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings

open class ProjectHelpDeskAgents(projectSettings: ProjectHelpDeskSettings) : DatabaseEntities<User> {
    override val queryEngine: QueryEngine
        get() = transientEntityStore.queryEngine
    override val iterable: Iterable<Entity>
        get() = helpDeskSettings.agents.entityIterable
    override val entityType: Class<out User>
        get() = User::class.java

    /**
     * Resolved once at construction from the project's entity, so every later read and write goes
     * to the same settings.
     */
    private val helpDeskSettings: XdProjectHelpDeskSettings = projectSettings.project.xdEntity.helpDeskSettings

    override fun add(element: User): Boolean {
        val user = element.xdEntity
        user.ensureIsInProjectTeam(helpDeskSettings.project)
        // May throw for callers without admin rights or when no agent seats remain; in that case
        // the agents link is not touched.
        user.ensureAgentLicense()
        helpDeskSettings.agents.add(user)
        // Reports success whether or not the user was already linked, and does the same on
        // removal.
        return true
    }

    override fun clear() {
        helpDeskSettings.agents.clear()
    }

    override fun remove(element: User): Boolean {
        helpDeskSettings.agents.remove(element.xdEntity)
        return true
    }
}
