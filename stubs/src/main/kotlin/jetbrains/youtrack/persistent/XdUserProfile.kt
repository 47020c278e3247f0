// Stand-in of the host's user profiles: per-user settings, created on first use.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var commentSignature: String? by xdBlobStringProp()
    var ticketFilters: String? by xdBlobStringProp()
    var quickViewTicketColumns: String? by xdBlobStringProp()
    var nonQuickViewTicketColumns: String? by xdBlobStringProp()
    var disableEmailNotifications: Boolean by xdBooleanProp()

    companion object : XdNaturalEntityType<XdUserProfile>()
}

val XdUser.profile: XdUserProfile
    get() = XdUserProfile.query(XdUserProfile::user eq this).firstOrNull() ?: XdUserProfile.new { user = this@profile }
