/*
 * Serves one user's helpdesk settings over REST. It exposes read-only agent and reporter flags and
 * project lists, plus an editable comment signature and ticket column lists that read and write
 * through to a service-side profile. Both `profile` and `user` are lateinit, so they must be set
 * before any delegated property is read. `updateFrom` copies only the editable fields from an
 * incoming entity.
 */
package jetbrains.youtrack.helpdesk.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.user.profile.SecuredUserProfile
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.util.delegateTo
import jetbrains.youtrack.helpdesk.folder.XdHelpdeskProjectsFolder
import jetbrains.youtrack.helpdesk.gaprest.folder.HelpdeskProjectsFolder
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.service.HelpdeskUserProfile as HelpdeskUserProfileService
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.toList

@RestInternal
open class HelpdeskUserProfile : DelegateProvider<HelpdeskUserProfile>(),
        SecuredUserProfile {

    @JsonIgnore
    internal lateinit var profile: HelpdeskUserProfileService

    @JsonIgnore
    override lateinit var user: XdUser

    @RestInternal
    open val isAgent by readOnlyDelegate { profile.isAgent }

    @RestInternal
    open val isReporter by readOnlyDelegate { profile.isReporter }

    @RestInternal
    open val agentInProjects by readOnlyDelegate {
        // Keeps only enabled helpdesk settings that list this user as an agent; mapDistinct makes
        // a project appear once even if several settings match it.
        XdProjectHelpDeskSettings.filter {
            (it.enabled eq true) and (it.agents contains user)
        }.mapDistinct { it.project }.toList().map { XodusDatabase.wrap(Project::class.java, it.entity) }
    }

    @RestInternal
    open val reporterInProjects by readOnlyDelegate {
        // The user's projects come from the reporters provider rather than from settings records,
        // and each is wrapped as a REST Project.
        projectReportersProvider.getProjects(user).asIterable().map { XodusDatabase.wrap(Project::class.java, it.entity) }
    }

    @RestInternal
    open var commentSignature: String by delegateTo { profile::commentSignature }

    open val helpdeskFolder by readOnlyDelegate { XodusDatabase.wrap(HelpdeskProjectsFolder::class.java, XdHelpdeskProjectsFolder.get().entity) }

    /**
     * Unlike helpdeskFolder, the id is not delegated, so the folder is looked up again on every
     * read.
     */
    open val helpdeskFolderId: String
        get() = XdHelpdeskProjectsFolder.get().xdId

    var ticketFilters: List<String> by delegateTo { profile::ticketFilters }
    var quickViewTicketColumns: List<String> by delegateTo { profile::quickViewTicketColumns }
    var noQuickViewTicketColumns: List<String> by delegateTo { profile::nonQuickViewTicketColumns }

    override fun getId() = "helpdeskProfile"

    override fun updateFrom(that: Entity) {
        // The cast throws ClassCastException when any other Entity type is passed in.
        that as HelpdeskUserProfile
        processChanges {
            // Only these four writable properties are copied; flags and project lists are never
            // updated from the request.
            apply(this, that, HelpdeskUserProfile::commentSignature)

            apply(this, that, HelpdeskUserProfile::ticketFilters)
            apply(this, that, HelpdeskUserProfile::quickViewTicketColumns)
            apply(this, that, HelpdeskUserProfile::noQuickViewTicketColumns)
        }

    }

    /**
     * Users may always update their own profile; for anyone else the superclass rule decides.
     */
    override fun canUpdate() = user == loggedInUser || super.canUpdate()

    // Access is governed by the user profile security rules
    override fun isAccessible() = isProfileAccessible()

}
