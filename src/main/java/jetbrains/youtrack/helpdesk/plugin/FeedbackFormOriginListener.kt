/*
 * Keeps the helpdesk form origins provider in step with feedback forms: adding or removing a form,
 * or changing a form's allowed origins, reassigns the provider's helpdeskFormAllowedOrigins from
 * its own allowedOrigins.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Service

@Service
open class FeedbackFormOriginListener : SelfRegisteredXdListener<XdFeedbackForm>() {

  /**
   * The bean is fetched by name on each access.
   */
  private val originsProvider: HelpdeskFormOriginsProviderImpl
    get() = ServiceLocator.getBean("helpdeskFormOriginsProvider") as HelpdeskFormOriginsProviderImpl

  override fun addedSync(added: XdFeedbackForm) {
    reload()
  }

  override fun removedSync(removed: XdFeedbackForm) {
    reload()
  }

  override fun updatedSync(old: XdFeedbackForm, current: XdFeedbackForm) {
    // Updates to any other field skip the reload.
    if (old.allowedOrigins != current.allowedOrigins) {
      reload()
    }
  }

  private fun reload() {
    originsProvider.apply {
      helpdeskFormAllowedOrigins = allowedOrigins
    }
  }
}
