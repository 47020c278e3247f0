/*
 * Single shared fallback returned for every user without a search request. Both role flags stay
 * false, since their setters are private and never called here.
 */
package jetbrains.youtrack.helpdesk.service

// Profile without storage: getters return defaults, setters ignore the value
object InMemoryHelpdeskUserProfile : HelpdeskUserProfile {
    override var isAgent = false
        private set

    override var isReporter = false
        private set

    override var commentSignature: String
        get() = ""
        set(_) {}

    override var ticketFilters: List<String>
        get() = emptyList()
        set(_) {}

    override var quickViewTicketColumns: List<String>
        get() = emptyList()
        set(_) {}

    override var nonQuickViewTicketColumns: List<String>
        get() = emptyList()
        set(value) {}
}
