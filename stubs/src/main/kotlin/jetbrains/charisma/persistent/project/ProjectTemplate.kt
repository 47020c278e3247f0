// Stand-in of the host's project templates: what the new-project dialog lists, and the builder that makes the project.
package jetbrains.charisma.persistent.project

interface ProjectTemplate {
    fun getProjectBuilder(): ProjectBuilder
    fun matches(name: String): Boolean
    fun getName(): String
    fun getTemplateId(): String
    fun getDescription(): String
    fun getOrdinal(): Int
    fun getVisible(): Boolean
    fun assertCanCreate()
}
