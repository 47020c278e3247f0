/*
 * Exposes a feedback form's title to notification templates.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm

open class OnlineFormDTO(
  private val form: XdFeedbackForm
){
  val title: String
    get() {
      return this.form.title
    }
}
