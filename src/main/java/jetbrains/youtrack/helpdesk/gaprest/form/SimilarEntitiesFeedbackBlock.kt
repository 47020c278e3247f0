/*
 * REST view of a similar-entities form block, bound to its persistent block entity.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.service.userService
import jetbrains.youtrack.helpdesk.persistent.XdSimilarEntitiesFeedbackFormBlock

class SimilarEntitiesFeedbackBlock : FeedbackFormBlock() {
    override val xdEntity: XdSimilarEntitiesFeedbackFormBlock by entityDelegate()

    /**
     * Depends only on the guest account: visible to every caller unless the guest is banned.
     */
    override fun isAccessible(): Boolean {
        return !userService.guest.banned
    }
}
