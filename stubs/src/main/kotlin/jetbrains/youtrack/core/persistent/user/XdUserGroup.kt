// Stand-in of the host's user groups: named sets of users; a project's team is one.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    var name: String by xdRequiredStringProp()
    val users: XdMutableQuery<XdUser> by xdLink0_N(XdUser::groups)

    /** The members; groups don't nest here. */
    val aggregatedUsers: XdQuery<XdUser> get() = users

    /** The projects whose team this group is. */
    val teamProjects: XdQuery<XdProject> get() = XdProject.query(XdProject::team eq this)

    companion object : XdNaturalEntityType<XdUserGroup>() {
        fun find(name: String): XdUserGroup? = query(XdUserGroup::name eq name).firstOrNull()
    }
}
