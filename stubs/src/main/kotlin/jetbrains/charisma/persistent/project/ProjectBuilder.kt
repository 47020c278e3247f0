// Stand-in of the host's project builder: makes a plain project (name, short name, leader, team) in the store.
package jetbrains.charisma.persistent.project

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query

/**
 * Builds a stored project, refusing a missing leader, a blank name or short name, or a taken short
 * name; createCopy copies all three settings.
 */
open class ProjectBuilder {
    var name: String = ""
    var shortName: String = ""
    var leader: XdUser? = null

    open fun createCopy(): ProjectBuilder = ProjectBuilder().apply { copyFrom(this@ProjectBuilder) }

    fun copyFrom(other: ProjectBuilder) {
        name = other.name
        shortName = other.shortName
        leader = other.leader
    }

    /** The leader joins the new project's team. */
    open fun buildProject(): XdProject {
        val leader = leader ?: throw IllegalStateException("A project needs a leader")
        if (name.isBlank() || shortName.isBlank()) throw IllegalArgumentException("A project needs a name and a short name")
        if (XdProject.query(XdProject::shortName eq shortName).isNotEmpty) {
            throw IllegalArgumentException("Short name $shortName is taken")
        }
        return XdProject.new {
            name = this@ProjectBuilder.name
            shortName = this@ProjectBuilder.shortName
            this.leader = leader
        }.also { it.team.users.add(leader) }
    }
}
