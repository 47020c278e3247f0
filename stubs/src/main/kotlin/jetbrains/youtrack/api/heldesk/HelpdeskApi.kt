// Stand-in of the host's help-desk API: what the plug-in offers the host about reporters and agents.
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty

interface HelpdeskApi {
    fun getReporterPermissions(): List<Permission>
    fun isHelpdeskEnabled(): Boolean
    fun makeAgent(project: XdProject, user: XdUser)
    fun isAgent(project: XdProject, user: XdUser): Boolean
    fun getTicketCCProperty(): KProperty<XdMutableQuery<XdUser>>
}
