/*
 * Exposes a user's stored helpdesk profile through HelpdeskUserProfile, deciding agent or reporter
 * from the user's type on every read. List settings are kept as one comma-joined string, joined on
 * write and split on read, so an item that itself contains a comma reads back as two items. The
 * comment signature is open to agents only.
 */
package jetbrains.youtrack.helpdesk.service

import javax.ws.rs.ForbiddenException

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.helpdesk.Localization
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.profile

class PersistentHelpdeskUserProfile(private val xdUser: XdUser) : HelpdeskUserProfile {
    /**
     * Fetched once at construction; every getter and setter below reads or writes this same
     * profile object.
     */
    val profile: XdUserProfile = xdUser.profile

    override val isAgent: Boolean get() = xdUser.type == XdUserType.AGENT
    override val isReporter: Boolean get() = xdUser.type == XdUserType.REPORTER

    /**
     * Reporters and other non-agents always read an empty signature, and setting one throws
     * ForbiddenException.
     */
    override var commentSignature: String get() {
        return if (isAgent) {
            // With no stored template the localized default is used; every literal ${fullName} in
            // it is then replaced by the user's full name.
            val template = profile.commentSignature ?: Localization.defaultCommentSignature()
            template.replace("\${fullName}", xdUser.fullName)
        } else {
            ""
        }
    }
    set(value) {
        if (isAgent) {
            profile.commentSignature = value
        } else {
            throw ForbiddenException()
        }
    }

    override var ticketFilters: List<String> get() {
        // A profile that never stored filters holds null, which reads back as an empty list.
        return profile.ticketFilters?.split(",") ?: emptyList()
    }

    set(value) {
        profile.ticketFilters = value.joinToString(separator = ",")
    }

    override var quickViewTicketColumns: List<String> get() {
        return profile.quickViewTicketColumns?.split(",") ?: emptyList()
    }

    set(value) {
        profile.quickViewTicketColumns = value.joinToString(separator = ",")
    }

    override var nonQuickViewTicketColumns: List<String> get() {
        return profile.nonQuickViewTicketColumns?.split(",") ?: emptyList()
    }

    set(value) {
        profile.nonQuickViewTicketColumns = value.joinToString(separator = ",")
    }
}
