// Stand-in of the host's issue folders: a named set of issues that users may pin.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

open class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    var name: String by xdRequiredStringProp()
    val pinnedBy: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    open fun isPinned(user: XdUser): Boolean = user in pinnedBy

    open fun setPinned(user: XdUser, value: Boolean) {
        if (value) pinnedBy.add(user) else pinnedBy.remove(user)
    }

    companion object : XdNaturalEntityType<XdIssueFolder>()
}
