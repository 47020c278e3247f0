/*
 * Defines the helpdesk folder, a singleton entity held in TransientStoreContainer and named
 * "Helpdesk" when created. Its project set is recomputed on each read from the logged-in user, and
 * query turns that set into search text by appending each project to a builder. Pinning is off:
 * isPinned always reports false and setPinned does nothing.
 */
package jetbrains.youtrack.helpdesk.folder

import jetbrains.charisma.parser.queryBuilderProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.singleton.XdSingletonEntityType

open class XdHelpdeskProjectsFolder(entity: Entity) : XdIssueFolder(entity) {
    // Reporters get no projects; other users get the unarchived helpdesk projects whose team they belong to
    open val queryProjects: XdQuery<XdProject>
        get() {
            // Projects are picked by the HELPDESK type alone at first.
            val helpdeskProjects = XdProject.query(XdProject::type eq XdProjectType.HELPDESK)
            // With no logged-in user this set is returned unchanged, archived projects included
            // and with no team check.
            val user = loggedInUserOrNull ?: return helpdeskProjects

            if (user.type == XdUserType.REPORTER) {
                return XdProject.emptyQuery()
            }

            return helpdeskProjects
                    .query(XdProject::archived eq false and (XdProject::team matches (XdUserGroup::users contains user)))
        }

    override fun isPinned(user: XdUser): Boolean = false

    /**
     * Each read iterates queryProjects again and appends every project to a fresh builder. With no
     * projects, the result is whatever an empty builder's toQuery returns.
     */
    val query: String
        get() = queryProjects.asIterable().fold(queryBuilderProvider.createBuilder(), { builder, project -> builder.appendProject(project) }).toQuery()

    override fun setPinned(user: XdUser, value: Boolean) {
        // Pinning is not allowed for helpdesk folder
    }

    companion object : XdSingletonEntityType<XdHelpdeskProjectsFolder>("HelpdeskProjectsFolder", TransientStoreContainer) {
        /**
         * Runs when the singleton entity is first created, giving it its display name.
         */
        override fun XdHelpdeskProjectsFolder.initSingleton() {
            name = "Helpdesk"
        }
    }
}
