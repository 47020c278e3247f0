/*
 * Registers the predefined saved search "allIssues", which is not pinned by default. Its query
 * text is built for each locale from the localized alias of the document-type field and the
 * localized issue key.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.keyword.issue.DocumentTypeFieldValueInstaller
import jetbrains.charisma.keyword.predefinedFieldDocumentType
import jetbrains.charisma.watchfolder.DefaultSavedQueryProvider
import jetbrains.charisma.watchfolder.getFilterAlias
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.Locale

@Component("allIssues")
class AllIssuesQueryProvider : DefaultSavedQueryProvider {

    @Autowired
    lateinit var documentTypeInstaller: DocumentTypeFieldValueInstaller

    override val id = "allIssues"

    override val nameL10n = "youtrack.savedsearch.all_issues.name"

    override val pinnedByDefault: Boolean
        get() = false

    override fun getQuery(locale: Locale): String {
        // The result has the form "<alias>: <issue key>", with both parts taken for the given
        // locale, so the text differs between user languages.
        return getFilterAlias(predefinedFieldDocumentType, locale).alias +
                ": ${documentTypeInstaller.getIssueKeyInLocale(locale)}"
    }
}
