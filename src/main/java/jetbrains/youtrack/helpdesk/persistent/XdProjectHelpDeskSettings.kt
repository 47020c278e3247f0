package jetbrains.youtrack.helpdesk.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.tryFindById
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

class XdProjectHelpDeskSettings(entity: Entity) : XdEntity(entity) {
    var enabled: Boolean by xdBooleanProp()
    /**
     * Deleting the project deletes these settings too.
     */
    var project: XdProject by xdLink1(XdProject::helpDeskSettings, onTargetDelete = OnDeletePolicy.CASCADE)
    val agents: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var calendar: XdSimpleCalendar by xdLink1(XdSimpleCalendar)
    val feedbackForms: XdMutableQuery<XdFeedbackForm> by xdChildren0_N(XdFeedbackForm::parent)
    var defaultForm: XdFeedbackForm? by xdLink0_1(XdFeedbackForm, onTargetDelete = OnDeletePolicy.CLEAR)
    val reporters: XdMutableQuery<XdUser> by xdLink0_N(XdUser::helpdeskProjects, onTargetDelete = OnDeletePolicy.CLEAR)

    fun isAgent(user: XdUser) = agents.contains(user)

    // Ids of the SLA rule entries, joined by SORT_ORDER_SEPARATOR
    private var slaRulesOrder: String? by xdBlobStringProp()
    fun setRulesOrder(rules: Iterable<XdPluginEntry>) {
        // Keeps the iteration order of the rules, which getOrderedRules restores.
        slaRulesOrder = rules.joinToString(SORT_ORDER_SEPARATOR) { it.xdId }
    }

    fun getOrderedRules(): Iterable<XdPluginEntry> {
        val order = slaRulesOrder
        if (order != null) {
            val ids = order.split(SORT_ORDER_SEPARATOR)
            // Ids whose entries no longer exist are dropped, so deleted rules vanish from the
            // order without an error.
            return ids.mapNotNull { XdPluginEntry.tryFindById(it) }
        }
        // Settings whose order was never saved have no ordered rules.
        return listOf()
    }

    companion object : XdNaturalEntityType<XdProjectHelpDeskSettings>("ProjectHelpDeskSettings", TransientStoreContainer) {
        private const val SORT_ORDER_SEPARATOR = ";"
        /**
         * The calendar link is required, so a default calendar is created before init runs; init
         * may still replace it.
         */
        override fun new(init: XdProjectHelpDeskSettings.() -> Unit) =
                super.new { calendar = XdSimpleCalendar.new(); init() }
    }
}
