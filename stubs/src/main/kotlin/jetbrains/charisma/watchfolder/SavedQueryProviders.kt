// Stand-in of the host's saved-search extension points: searches shared by all users, and searches made for each project.
package jetbrains.charisma.watchfolder

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSearchUser
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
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

/** Gives a new project, once committed, the search of each provider that has a query for it, owned by the project leader. */
@Component
class ProjectSavedQueriesListener(@Autowired(required = false) private val providers: List<ProjectSavedQueryProvider>?) : SelfRegisteredXdListener<XdProject>() {
    override fun addedSync(added: XdProject) {
        for (provider in providers ?: emptyList()) {
            val query = provider.getQuery(added) ?: continue
            val search = provider.getSavedQuery(added) ?: XdSavedQuery.new {
                name = provider.getName(added)
                this.query = query
                owner = added.leader
            }
            provider.tweakSearch(added, search)
        }
    }
}
