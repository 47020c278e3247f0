package jetbrains.youtrack.helpdesk.plugin

import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Component

/**
 * Origins allowed to embed the feedback forms; the host reads helpdeskFormAllowedOrigins.
 */
@Component("helpdeskFormOriginsProvider")
class HelpdeskFormOriginsProviderImpl {
    @Volatile
    var helpdeskFormAllowedOrigins: Set<String> = emptySet()

    /**
     * The origins listed in the forms' allowed origins, separated by commas, spaces or new lines.
     */
    val allowedOrigins: Set<String>
        get() = XdFeedbackForm.all().asSequence()
            .flatMap { (it.allowedOrigins ?: "").split(',', ' ', '\n', '\r', '\t').asSequence() }
            .filter { it.isNotBlank() }
            .toSet()
}
