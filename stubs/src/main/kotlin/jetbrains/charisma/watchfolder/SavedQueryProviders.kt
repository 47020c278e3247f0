// Stand-in of the host's saved-search extension points: searches shared by all users, and searches made for each project.
package jetbrains.charisma.watchfolder

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSearchUser
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import java.util.Locale

interface DefaultSavedQueryProvider {
    val id: String
    val nameL10n: String
    val pinnedByDefault: Boolean get() = true

    fun getQuery(locale: Locale): String

    /** The search with this provider's name and query in the server locale, made for the system's search user when missing. */
    fun getOrCreateSavedQuery(): XdSavedQuery {
        val name = localizer.localizedMsgInServerLocale(nameL10n)
        val query = getQuery(localizer.serverLocale)
        return XdSavedQuery.query(XdSavedQuery::name eq name and (XdSavedQuery::query eq query)).firstOrNull()
            ?: XdSavedQuery.new {
                this.name = name
                this.query = query
                owner = XdSearchUser.get()
                this.pinnedByDefault = this@DefaultSavedQueryProvider.pinnedByDefault
            }
    }
}

interface ProjectSavedQueryProvider {
    fun getName(project: XdProject): String
    fun getQuery(project: XdProject): String?
    fun getSavedQuery(project: XdProject): XdSavedQuery?
    fun tweakSearch(project: XdProject, search: XdSavedQuery)
}
