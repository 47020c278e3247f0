/*
 * Serves the description block of a feedback form, backed by its own persistent entity type.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.helpdesk.persistent.XdDescriptionFeedbackFormBlock

open class DescriptionFeedbackBlock : FeedbackFormBlock() {

    override val xdEntity by entityDelegate<XdDescriptionFeedbackFormBlock>()
}
