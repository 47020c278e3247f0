// Stand-in of the host's query builder: writes a search query for a set of projects.
package jetbrains.charisma.parser

import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.watchfolder.getFilterAlias
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

class QueryBuilder {
    private val projects = ArrayList<XdProject>()

    fun appendProject(project: XdProject): QueryBuilder = apply { projects.add(project) }

    /** "<project alias>: A, B" in the server locale; empty for no project. */
    fun toQuery(): String = if (projects.isEmpty()) "" else
        getFilterAlias(predefinedFieldProject, localizer.serverLocale).alias + ": " + projects.joinToString(", ") { it.shortName }
}

@Component("queryBuilderProvider")
class QueryBuilderProvider {
    fun createBuilder() = QueryBuilder()
}

val queryBuilderProvider: QueryBuilderProvider get() = ServiceLocator.getBean("queryBuilderProvider") as QueryBuilderProvider
