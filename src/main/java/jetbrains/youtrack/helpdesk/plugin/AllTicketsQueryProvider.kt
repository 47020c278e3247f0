/*
 * Registers the predefined saved search "allTickets", which is not pinned by default. Its query
 * text is built for each locale from the localized alias of the document-type field and the
 * localized ticket key.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.keyword.issue.DocumentTypeFieldValueInstaller
import jetbrains.charisma.keyword.predefinedFieldDocumentType
import jetbrains.charisma.watchfolder.DefaultSavedQueryProvider
import jetbrains.charisma.watchfolder.getFilterAlias
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.Locale

@Component("allTickets")
class AllTicketsQueryProvider : DefaultSavedQueryProvider {
    override val pinnedByDefault: Boolean
        get() = false

    @Autowired
    lateinit var documentTypeInstaller: DocumentTypeFieldValueInstaller

    override val id = "allTickets"

    override val nameL10n = "youtrack.savedsearch.all_tickets.name"

    override fun getQuery(locale: Locale): String {
        // The result has the form "<alias>: <ticket key>", built the same way as in
        // AllIssuesQueryProvider but with the ticket key.
        return getFilterAlias(predefinedFieldDocumentType, locale).alias +
                ": ${documentTypeInstaller.getTicketKeyInLocale(locale)}"
    }
}
