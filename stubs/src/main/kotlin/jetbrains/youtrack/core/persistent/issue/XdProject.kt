// Stand-in of the host's project: names, leader, team group, type, and the visibility policy its providers give.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.visibility.OpenVisibilityPolicy
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicy
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicyProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

enum class XdProjectType { DEFAULT, HELPDESK }

class XdProject(entity: Entity) : XdEntity(entity) {
    var name: String by xdRequiredStringProp()
    var shortName: String by xdRequiredStringProp()
    var leader: XdUser by xdLink1(XdUser)
    /** The group of the project's members. */
    var team: XdUserGroup by xdLink1(XdUserGroup, onDelete = OnDeletePolicy.CASCADE)
    var type: XdProjectType by XdProperty(false) { XdProjectType.DEFAULT }
    /** A restricted project is open only to its team and to the reporters it lists. */
    var restricted: Boolean by xdBooleanProp()
    var archived: Boolean by xdBooleanProp()
    /** The role the team holds in the project; unset, the team holds every project permission. */
    var teamRole: XdRole? by xdLink0_1(XdRole, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The reported issues of the project. */
    val issues: XdQuery<XdIssue>
        get() = XdIssue.filter { it.isReported && it.getSafe(XdProjectDocument::project) == this@XdProject }

    /** The policy of the first applicable provider bean, else one that limits nothing. */
    val visibilityPolicy: VisibilityPolicy
        get() = ServiceLocator.context.getBeansOfType(VisibilityPolicyProvider::class.java).values
            .firstOrNull { it.isApplicableTo(this) }?.getVisibilityPolicy(this) ?: OpenVisibilityPolicy

    companion object : XdNaturalEntityType<XdProject>() {
        /** A new project gets a team group of its own. */
        override fun new(init: XdProject.() -> Unit): XdProject = super.new {
            init()
            if (getSafe(XdProject::team) == null) {
                val teamName = "${getSafe(XdProject::name) ?: xdId} Team"
                team = XdUserGroup.new { name = teamName }
            }
        }
    }
}
