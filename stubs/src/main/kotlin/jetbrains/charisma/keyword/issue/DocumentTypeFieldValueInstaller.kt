// Stand-in of the host's document type values: the query words for issues and for tickets.
package jetbrains.charisma.keyword.issue

import jetbrains.youtrack.core.l10n.localizer
import org.springframework.stereotype.Component
import java.util.Locale

@Component
class DocumentTypeFieldValueInstaller {
    fun getIssueKeyInLocale(locale: Locale): String = localizer.getMsgInLocale("keyword.document_type.issue", locale)
    fun getTicketKeyInLocale(locale: Locale): String = localizer.getMsgInLocale("keyword.document_type.ticket", locale)
}
