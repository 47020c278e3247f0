/*
 * Per-user helpdesk settings: read-only role flags plus a mutable signature, ticket filters and
 * column lists.
 */
package jetbrains.youtrack.helpdesk.service

interface HelpdeskUserProfile {
    val isAgent: Boolean
    val isReporter: Boolean
    var commentSignature: String
    var ticketFilters: List<String>
    var quickViewTicketColumns: List<String>
    var nonQuickViewTicketColumns: List<String>
}
