// Stand-in of the host's roles: a named set of permissions, held by a project's team or globally by a user.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

class XdRole(entity: Entity) : XdEntity(entity) {
    var name: String by xdRequiredStringProp()
    /** The role reporters hold in the help-desk projects they may report to. */
    var isReporter: Boolean by xdBooleanProp()
    var permissions: List<Permission> by XdProperty(false) { emptyList() }

    companion object : XdNaturalEntityType<XdRole>()
}
