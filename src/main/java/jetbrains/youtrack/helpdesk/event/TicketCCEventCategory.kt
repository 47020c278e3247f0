/*
 * Records activity events on the issue member whose database name comes from ticketCCUsers. Each
 * event becomes a multi-user activity item tied to the predefined ticket CC field. The base
 * category and the two mixins supply the behaviour; these overrides only give the member name, the
 * activity type and the field.
 */
package jetbrains.youtrack.helpdesk.event

import jetbrains.charisma.keyword.predefinedFieldTicketCC
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.category.EntityMemberEventCategoryMixin
import jetbrains.youtrack.event.category.issue.IssueCategoryMixin
import jetbrains.youtrack.event.gaprest.impl.MultiUserActivityItem
import jetbrains.youtrack.helpdesk.persistent.ticketCCUsers
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
class TicketCCEventCategory : AbstractEventCategory(), EntityMemberEventCategoryMixin, IssueCategoryMixin {
    /**
     * The name is derived from the XdIssue::ticketCCUsers property reference on every read rather
     * than written as a literal.
     */
    override val acceptedMemberName: String
        get() = XdIssue::ticketCCUsers.getDBName()

    override fun createActivity(e: Event): Any = MultiUserActivityItem(e)

    /**
     * The event is not inspected, so every event in this category maps to the same field.
     */
    override fun getField(e: Event): IField? = predefinedFieldTicketCC
}
