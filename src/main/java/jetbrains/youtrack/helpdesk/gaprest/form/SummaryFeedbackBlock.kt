/*
 * REST view of a summary form block, bound to its persistent summary block entity.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.helpdesk.persistent.XdSummaryFeedbackFormBlock

class SummaryFeedbackBlock : FeedbackFormBlock() {
    override val xdEntity: XdSummaryFeedbackFormBlock by entityDelegate()
}
