// Stand-in of the host's reporter providers: who is a reporter of which project, chosen by the container bean.
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.XdQuery

interface ProjectReportersProvider {
    fun isReporter(user: XdUser, project: XdProject?): Boolean
    fun getProjects(user: XdUser): XdQuery<XdProject>
    fun getReporters(project: XdProject): XdQuery<XdUser>
    fun getRestrictedProjects(user: XdUser): XdQuery<XdProject>
    fun setRestrictedProjects(user: XdUser, projects: Iterable<XdProject>)
    fun isRestrictedProjectsUpdated(user: XdUser): Boolean
}

interface ProjectReportersProviderContainer {
    fun get(): ProjectReportersProvider
}

val projectReportersProvider: ProjectReportersProvider
    get() = (ServiceLocator.getBean("projectReportersProviderContainer") as ProjectReportersProviderContainer).get()
