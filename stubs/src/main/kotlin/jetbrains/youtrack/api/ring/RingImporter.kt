// Stand-in of the host's hub sync: mirrors who joins a project's team into the in-memory hub.
package jetbrains.youtrack.api.ring

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.scripts.extensions.ringId
import org.springframework.stereotype.Component

@Component("ringImporter")
class RingImporter {
    private val teamMembers = HashMap<String, MutableSet<String>>()

    /** The hub ids of each project's team members, by project short name. */
    val teams: Map<String, Set<String>>
        @Synchronized get() = teamMembers.mapValues { it.value.toSet() }

    @Synchronized
    fun addToTeam(user: XdUser, project: XdProject) {
        teamMembers.getOrPut(project.shortName) { LinkedHashSet() }.add(user.ringId!!)
    }
}
