/*
 * Keeps a project's help desk settings in an entity linked one-to-one with the project: agents,
 * reporters, a calendar, feedback forms and a saved order of SLA rule entries. The order is stored
 * as one separator-joined string of entry ids, and getOrderedRules turns it back into entries. The
 * sorting extensions put those entries first and then add the remaining ones sorted by entity id.
 * attachedApplicableSlaRules reduces this project's loaded pluggable objects to SLA rules that are
 * applicable and activated, and slaFields and sortedApplicableSlaRules build on it.
 */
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
import jetbrains.charisma.customfields.api.name
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.simple.common.persistence.XdSimpleProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.helpdesk.sla.SlaRule
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.pluggableObject
import jetbrains.youtrack.workflow.api.dateTimeType
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class XdProjectHelpDeskSettings(entity: Entity) : XdEntity(entity) {
    var enabled: Boolean by xdBooleanProp()
    /**
     * Deleting the project cascades to these settings, and the project reaches them back through
     * helpDeskSettings.
     */
    var project: XdProject by xdLink1(XdProject::helpDeskSettings, onTargetDelete = OnDeletePolicy.CASCADE)
    val agents: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var calendar: XdSimpleCalendar by xdLink1(XdSimpleCalendar)
    val feedbackForms: XdMutableQuery<XdFeedbackForm> by xdChildren0_N(XdFeedbackForm::parent)
    var defaultForm: XdFeedbackForm? by xdLink0_1(XdFeedbackForm, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * Paired with XdUser.helpdeskProjects at the end, so both sides show the same reporter links.
     */
    val reporters: XdMutableQuery<XdUser> by xdLink0_N(XdUser::helpdeskProjects, onTargetDelete = OnDeletePolicy.CLEAR)

    fun isAgent(user: XdUser) = agents.contains(user)

    // Ids of the SLA rule entries, joined by SORT_ORDER_SEPARATOR
    private var slaRulesOrder: String? by xdBlobStringProp()
    /**
     * Replaces the whole stored order, so entries with ids a and b become "a;b".
     */
    fun setRulesOrder(rules: Iterable<XdPluginEntry>) {
        slaRulesOrder = rules.joinToString(SORT_ORDER_SEPARATOR) { it.xdId }
    }

    /**
     * Ids that no longer resolve are dropped by mapNotNull, so deleted entries just disappear from
     * the result. When no order was ever stored, the result is an empty list.
     */
    fun getOrderedRules(): Iterable<XdPluginEntry> {
        val order = slaRulesOrder
        if (order != null) {
            val ids = order.split(SORT_ORDER_SEPARATOR)
            return ids.mapNotNull { XdPluginEntry.tryFindById(it) }
        }
        return listOf()
    }

    companion object : XdNaturalEntityType<XdProjectHelpDeskSettings>("ProjectHelpDeskSettings", TransientStoreContainer) {
        private const val SORT_ORDER_SEPARATOR = ";"
        /**
         * Each new settings entity gets its own calendar before the caller's init runs, so the
         * required calendar link is set even when init leaves it alone.
         */
        override fun new(init: XdProjectHelpDeskSettings.() -> Unit) =
                super.new { calendar = XdSimpleCalendar.new(); init() }
    }
}

var XdProject.helpDeskSettings: XdProjectHelpDeskSettings by xdLink1(XdProjectHelpDeskSettings::project, "helpDeskSettings", onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
val XdProject.attachedApplicableSlaRules: Iterable<SlaRule>
    get() {
        // A disabled help desk yields no rules, whatever is loaded.
        if (!helpDeskSettings.enabled) return emptyList()
        val usages = loadedPluggableObjectsLocal.objectIsApplicable[this]?.values
        // A project that is still new, or that has no usage map among the loaded objects, also
        // yields no rules.
        return if (!isNew && usages != null) {
            usages
                .filter { it.scriptingObject?.javaClass == SlaRule::class.java }
                .filter { it.isApplicable }
                .filter { it.isActivated }
                .map { it.scriptingObject as SlaRule }
        } else emptyList()
    }


// Rules in the configured order come first, the remaining ones follow sorted by entity id
val XdProject.sortedSlaRuleEntities: Iterable<XdPluginEntryConfiguration>
    get() {
        val result = arrayListOf<XdPluginEntryConfiguration>()

        // Configurations are keyed by entry entity id, and each id from the stored order is
        // removed from the map as it is added. For example, entries A, B and C with the stored
        // order "C;A" give C, A, B.
        with(HashMap<Any, XdPluginEntryConfiguration>()) {
            XdPluginEntryConfiguration.query(XdPluginEntryConfiguration::pluginConfiguration.matches(XdProjectPluginConfiguration::project eq this@sortedSlaRuleEntities))
                .asIterable()
                .filter { it.entry.pluggableObject is SlaRule }
                .forEach {
                    // Only SLA rule configurations that belong to this project's plugin
                    // configurations reach the map.
                    put(it.entry.entityId, it)
                }

            result.addAll(
                this@sortedSlaRuleEntities.helpDeskSettings.getOrderedRules().mapNotNull {
                    remove(it.entityId)
                })

            result.addAll(values.sortedBy { it.entry.entityId })
        }
        return result
    }

val XdProject.sortedApplicableSlaRules: Iterable<SlaRule>
    get() {
        val result = arrayListOf<SlaRule>()

        with(HashMap<Any, SlaRule>()) {
            // The same merge, but over the attached rules, keyed by each rule's plugin entry.
            // Ordered ids missing from this set are skipped.
            attachedApplicableSlaRules.forEach { put(it.xdPluginEntry.entityId, it) }

            result.addAll(
                this@sortedApplicableSlaRules.helpDeskSettings.getOrderedRules().mapNotNull {
                    remove(it.entityId)
                })

            result.addAll(values.sortedBy { it.xdPluginEntry.entityId })
        }
        return result
    }

val XdProject.slaFields: List<XdSimpleProjectCustomField> get() {
    if (!helpDeskSettings.enabled) return emptyList()
    val result = arrayListOf<XdSimpleProjectCustomField>()
    attachedApplicableSlaRules.forEach { slaRule ->
        val fields = slaRule.requirements.first { it.name == XdIssue.entityType }.fields
        val dateTimeFieldNames: List<String> = fields.filter { field ->
            return@filter field.type.name == XdField.dateTimeType
        }.map { field -> field.name }
        // Keeps the project's simple custom fields whose names match a date-time field the rule
        // requires. Nothing removes duplicates, so a field matched by two rules appears twice.
        result.addAll(this@slaFields.fields.filterIsInstance(XdSimpleProjectCustomField).filter { field ->
            return@filter field.name isIn dateTimeFieldNames
        }.toList())
    }
    return result
}

/**
 * Inverse side of reporters: the settings entities where this user is a reporter.
 */
val XdUser.helpdeskProjects: XdMutableQuery<XdProjectHelpDeskSettings> by xdLink0_N(XdProjectHelpDeskSettings::reporters, onTargetDelete = OnDeletePolicy.CLEAR)
