// Stand-in of the host's per-kind security services: project and issue checks over the core security.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.SecurityService
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("projectSecurity")
class ProjectSecurity {
    fun isAccessible(project: XdProject, operation: Operation, user: XdUser = loggedInUser): Boolean =
        security.isAccessible(project, operation, user)
}

@Component("issueSecurity")
class IssueSecurity {
    fun canCreateInProject(project: XdProject, user: XdUser = loggedInUser): Boolean =
        security.hasPermission(user, Permission.CREATE_ISSUE, project)
}

val projectSecurity: ProjectSecurity get() = ServiceLocator.getBean("projectSecurity") as ProjectSecurity

val issueSecurity: IssueSecurity get() = ServiceLocator.getBean("issueSecurity") as IssueSecurity

val securityService: SecurityService get() = security
