/*
 * Registers the helpdesk plugin for issues under the name "helpdesk", so an issue's helpdesk data
 * is read by wrapping the issue's own database entity. It also defines the resource factory that
 * IssueHelpdeskPlugin.ticketCCUsers uses to resolve submitted CC users. Lookup runs by id first,
 * then by custom id, and finally by e-mail, where an authorized agent may create a reporter. A
 * separate filter decides which CC values a reporter may see.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssuePluginExtension
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Service
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.ChildLinkSequenceResourceFactory
import jetbrains.youtrack.gaprest.db.resource.XodusEntityFinder
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.service.helpdeskReporterService
import kotlin.reflect.KMutableProperty1

@Service
class IssueHelpdeskPluginExtension : IssuePluginExtension {
    override val name: String = "helpdesk"
    /**
     * No new record is made; the plugin wraps the same underlying entity as the issue, so its
     * links are the issue's links.
     */
    override operator fun get(resource: Issue): IssueHelpdeskPlugin = XodusDatabase.wrap(IssueHelpdeskPlugin::class.java, resource.xdEntity.entity)
}

internal val ticketCCUsersResource = object : ChildLinkSequenceResourceFactory<IssueHelpdeskPlugin, User>() {
    override fun getSubResourceForEntity(parent: IssueHelpdeskPlugin, property: KMutableProperty1<IssueHelpdeskPlugin, Collection<User>>, meta: MetaData<IssueHelpdeskPlugin, Collection<User>>) =
            object : ChildLinkSequenceResource<IssueHelpdeskPlugin, User>(parent, property, meta), XodusEntityFinder<IssueHelpdeskPlugin, User> {
                // Resolves a CC user by id, by custom id, or by e-mail (creating a reporter if the current agent may do so)
                override fun doFind(parent: IssueHelpdeskPlugin, value: DatabaseEntity, clazz: Class<out User>): User? {
                    // The id lookup runs only when the submitted value actually carries an id, so
                    // a payload with only an e-mail skips it.
                    val existingUser = if (value.provides(Entity::id)) super<XodusEntityFinder>.doFind(parent, value, clazz) else null
                    if (existingUser != null) {
                        return existingUser
                    }
                    if (value is User) {
                        // A custom id takes precedence over e-mail. If nothing matches it, null is
                        // returned and no reporter is created, even if an e-mail is present.
                        if (value.providesCustomId()) {
                            return value.customFind()?.let { XodusDatabase.wrap<User>(clazz, it.entity) }
                        }
                        if (value.provides(User::email) && value.email != null) {
                            val email = value.email!!
                            val project = parent.xdEntity.project
                            // The caller must be an agent of the project and must also either have
                            // UPDATE access to it or the project must be unrestricted.
                            if (project.helpDeskSettings.isAgent(loggedInUser) &&
                                    (security.isAccessible(project, Operation.UPDATE) || !project.restricted)) {
                                val reporter = helpdeskReporterService.getOrCreateReporterFromEmail(email)
                                // In a restricted project only users of REPORTER type are added to
                                // the project's reporter list. An e-mail that resolves to an agent
                                // is returned as is.
                                if (project.restricted && reporter.type == XdUserType.REPORTER) {
                                    project.helpDeskSettings.reporters.add(reporter)
                                }
                                return XodusDatabase.wrap(User::class.java, reporter.entity)
                            }
                            // An agent without the required rights gets a 403 instead of a null
                            // result.
                            throw ForbiddenException("You are not allowed to create new reporters in this project.")
                        }
                    }
                    // Reached when the value is not a User, or has neither a matching id, a custom
                    // id nor an e-mail.
                    return null
                }
            }
}

/**
 * Non-reporters pass every value. For a reporter, only User values whose type is AGENT or REPORTER
 * pass, so a CC user of any other type, or any value that is not a User, is rejected.
 */
val ccUserSecurityFilter: (IssueHelpdeskPlugin, Any?) -> Boolean = { _, cc ->
    loggedInUser.type != XdUserType.REPORTER || cc is User && (cc.xdEntity.type == XdUserType.AGENT || cc.xdEntity.type == XdUserType.REPORTER)
}
