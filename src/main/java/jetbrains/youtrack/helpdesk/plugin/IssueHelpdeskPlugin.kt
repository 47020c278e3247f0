/*
 * Exposes the helpdesk part of an issue as a REST sub-entity whose only data is the ticket's CC
 * user list. Reads go through a custom link source over the issue's ticketCCUsers: for a viewer
 * who is a reporter of the project it is filtered, and for anyone else it is returned as stored.
 * Writes are allowed only to agent users who are agents of the project. updateFrom resolves each
 * submitted user with find() and then applies the resulting collection.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.IssuePlugin
import jetbrains.exodus.entitystore.Entity as ExodusEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.applyCollection
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntities
import jetbrains.youtrack.gaprest.db.helpers.directed_collection
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.isAgent
import jetbrains.youtrack.helpdesk.persistent.ticketCCUsers
import jetbrains.youtrack.persistent.isAccessible

import kotlinx.dnq.query.asIterable

@RestInternal @SecondarySerializer
class IssueHelpdeskPlugin : DatabaseEntity(), IssuePlugin {

    override val xdEntity: XdIssue by entityDelegate()

    /**
     * The plugin exists only for issues the viewer may read that belong to a helpdesk-type
     * project; an issue in any other project type hides it.
     */
    override fun isAccessible(): Boolean = xdEntity.isAccessible(Operation.READ) && xdEntity.project.type == XdProjectType.HELPDESK

    var ticketCCUsers: Collection<User> by directed_collection(User::class.java) { source: IssueHelpdeskPlugin, name: String, type: Class<out User>? ->
        object : LinkDatabaseEntities<IssueHelpdeskPlugin, User>(source, name, type) {
            override val iterable: Iterable<ExodusEntity>
                get() {
                    val issue = source.xdEntity
                    val project = source.xdEntity.project
                    // The check is made for the logged-in user against this issue's own project,
                    // so the same issue can show different CC lists to different viewers.
                    return if (projectReportersProvider.isReporter(loggedInUser, project)) {
                        // Reporters only see CC users who are agents or reporters of the project
                        issue.ticketCCUsers.asIterable()
                            .filter { project.helpDeskSettings.isAgent(it) || projectReportersProvider.isReporter(it, project) }
                            .map { it.entity }
                    } else {
                        // Agents and other non-reporters get the stored link unchanged, including
                        // CC users who are neither agents nor reporters.
                        issue.ticketCCUsers.entityIterable
                    }
                }
        }
    }.resource(ticketCCUsersResource)

    /**
     * All three conditions must hold: the generic update check, an AGENT account type, and agent
     * membership in this issue's project.
     */
    override fun canUpdate(): Boolean = super.canUpdate() && loggedInUser.type == XdUserType.AGENT && xdEntity.project.isAgent(loggedInUser)

    override fun updateFrom(that: Entity) {
        // The cast fails with ClassCastException if a different entity type is passed in.
        that as IssueHelpdeskPlugin
        applyCollection(that, IssueHelpdeskPlugin::ticketCCUsers) {
            // Each submitted user is looked up as a stored entity before the collection is applied
            // to the issue.
            it.ticketCCUsers.map { it.find() }
        }
    }
}
