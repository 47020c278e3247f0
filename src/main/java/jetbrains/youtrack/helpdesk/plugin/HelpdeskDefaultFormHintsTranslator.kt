/*
 * Rewrites default helpdesk texts when the language changes from one locale to another. It looks
 * for feedback blocks on single-enum project fields whose description equals the fromLocale text
 * of the type-description message, and for forms whose confirmation text equals the fromLocale
 * confirmation message, and gives each match the toLocale text. Texts that users changed away from
 * the default do not match and stay as they are.
 */
package jetbrains.youtrack.helpdesk.plugin

import java.util.Locale
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.helpdesk.persistent.XdCustomFieldFeedbackBlock
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
class HelpdeskDefaultFormHintsTranslator : ITranslator {

  override val ordinal: Int = 50

  override fun toLocale(fromLocale: Locale, toLocale: Locale) {
    val descriptionId = "helpdesk.type.description"
    val confirmationId = "helpdesk.form.confirmation"

    val oldTypeDescription = localizer.getMsgInLocale(descriptionId, fromLocale)
    val oldConfirmationText = localizer.getMsgInLocale(confirmationId, fromLocale)
    XdCustomFieldFeedbackBlock.all()
      .asSequence()
      .filter {
        // Both conditions must hold, so a block on another field type keeps its description even
        // if it equals the default text.
        it.projectField.prototype.typeName == singleEnumFieldType.typeName
            && it.description == oldTypeDescription
      }
      .forEach {
        it.description = localizer.getMsgInLocale(descriptionId, toLocale)
      }

    XdFeedbackForm.all().asSequence()
      .filter { form -> form.confirmationText == oldConfirmationText }
      .forEach { form ->
        form.confirmationText = localizer.getMsgInLocale(confirmationId, toLocale)
      }
  }
}
