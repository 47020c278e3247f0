// Stand-in of the host's REST issue and project: wrappers of stored issues and projects, and their plug-in extension points.
package jetbrains.charisma.persistent

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.rest.IssueCustomFieldPostProcessor
import jetbrains.charisma.customfields.rest.wrapProjectField
import jetbrains.charisma.customfields.simple.common.SimpleIssueCustomField
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.toList

open class Issue : DatabaseEntity() {
    override val xdEntity: XdIssue by entityDelegate()

    val idReadable: String by readOnlyDelegate { xdEntity.idReadable }

    var summary: String? by string()

    var description: String? by text()

    val project: Project? by readOnlyDelegate { XodusDatabase.wrap(Project::class.java, xdEntity.project.entity) }

    /** The project's fields on the issue, as the post-processor beans replace or drop them. */
    val fields: List<IssueCustomField> by readOnlyDelegate {
        val processors = ServiceLocator.context.getBeansOfType(IssueCustomFieldPostProcessor::class.java).values
        xdEntity.project.fields.toList().mapNotNull { field ->
            processors.fold(SimpleIssueCustomField(this, field.entity.wrapProjectField()) as IssueCustomField?) { value, processor ->
                if (value != null && processor.isAcceptable(value)) processor.postProcess(value) else value
            }
        }
    }
}

val XdIssue.asIssue: Issue
    get() = XodusDatabase.wrap(Issue::class.java, entity)

open class Project : DatabaseEntity() {
    override val xdEntity: XdProject by entityDelegate()

    /** The project's settings may be changed by those who may update the project. */
    fun canUpdateSettings(): Boolean = xdEntity.isAccessible(Operation.UPDATE, loggedInUser)
}

/** What a plug-in adds to an issue, served under the extension's name. */
interface IssuePlugin

interface IssuePluginExtension {
    val name: String
    operator fun get(resource: Issue): IssuePlugin
}

/** What a plug-in adds to a project, served under the extension's name. */
interface ProjectPlugin

interface ProjectPluginExtension {
    val name: String
    operator fun get(resource: Project): ProjectPlugin
}
