/*
 * When a feedback form is added and is its parent's only form, this listener marks it as the
 * default.
 */
package jetbrains.youtrack.helpdesk.listeners

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm

import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isEmpty

import org.springframework.stereotype.Component

@Component
class FeedbackFormListener : SelfRegisteredXdListener<XdFeedbackForm>() {

    override fun addedSync(added: XdFeedbackForm) {

        // Excluding the new form means the check passes only when no other forms exist.
        if (added.parent.feedbackForms.exclude(added).isEmpty) {
            added.isDefault = true
        }
    }
}
