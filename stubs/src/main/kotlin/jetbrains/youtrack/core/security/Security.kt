// Stand-in of the host's security: permissions from global roles, the project team's role and the reporter role; entity access on top.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.util.getSafe
import org.springframework.stereotype.Component

enum class Operation { READ, READ_BASIC, UPDATE }

fun isRead(operation: Operation): Boolean = operation == Operation.READ || operation == Operation.READ_BASIC

enum class Permission {
    READ_PROJECT_BASIC, UPDATE_PROJECT,
    READ_ISSUE, CREATE_ISSUE, UPDATE_ISSUE, CREATE_ATTACHMENT_ISSUE,
    READ_COMMENT, CREATE_COMMENT, UPDATE_COMMENT,
    READ_ARTICLE, READ_ARTICLE_COMMENT, CREATE_ARTICLE_COMMENT,
    UPDATE_PROFILE, ADMIN_READ_APP, ADMIN_UPDATE_APP
}

/** Entity classes with this mark are open to every operation of every user. */
annotation class AllowAllSecurity

/** Beans of this type decide the access to the entities of their type. */
interface PerTypeEntitySecurity<T : XdEntity> {
    fun getXdEntityType(): XdEntityType<T>
    fun isAccessible(xdEntity: T, operation: Operation, user: XdUser): Boolean
}

@Component("security")
class SecurityService {
    /** Super users and global roles grant everywhere; in a project, the team's role and, for its reporters, the reporter role. */
    fun hasPermission(user: XdUser, permission: Permission, project: XdProject? = null): Boolean {
        if (user is XdSuperUser || user.globalRoles.asSequence().any { permission in it.permissions }) return true
        if (project == null) return false
        val teamPermissions = project.teamRole?.permissions ?: Permission.values().filterNot { it.name.startsWith("ADMIN_") }
        if (user.isInGroup(project.team) && permission in teamPermissions) return true
        return projectReportersProvider.isReporter(user, project) && project in projectReportersProvider.getProjects(user) &&
            XdRole.query(XdRole::isReporter eq true).asSequence().any { permission in it.permissions }
    }

    fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject> =
        XdProject.all().asSequence().filter { (includeArchived || !it.archived) && hasPermission(user, permission, it) }.toSet()

    fun isAccessible(entity: XdEntity, operation: Operation = Operation.READ, user: XdUser = loggedInUser): Boolean {
        if (user is XdSuperUser || entity.javaClass.isAnnotationPresent(AllowAllSecurity::class.java)) return true
        perTypeSecurity(entity)?.let { return it.isAccessible(entity, operation, user) }
        val read = isRead(operation)
        return when (entity) {
            is XdProject -> hasPermission(user, if (read) Permission.READ_PROJECT_BASIC else Permission.UPDATE_PROJECT, entity)
            is XdProjectDocument ->
                hasPermission(user, if (read) Permission.READ_ISSUE else Permission.UPDATE_ISSUE, entity.project) && isVisible(entity, user)
            is XdComment -> hasPermission(user, if (read) Permission.READ_COMMENT else Permission.UPDATE_COMMENT, entity.project) &&
                isVisible(entity, user) && isVisible(entity.container, user)
            is XdSavedQuery -> entity.owner == user || read && entity.permittedReadUserGroups.asSequence().any { user.isInGroup(it) }
            else -> read || hasPermission(user, Permission.ADMIN_UPDATE_APP)
        }
    }

    private fun isVisible(entity: XdVisibilityEntity, user: XdUser): Boolean =
        entity.permittedUser.isEmpty && entity.permittedGroup.isEmpty || user in entity.permittedUser ||
            entity.permittedGroup.asSequence().any { user.isInGroup(it) } ||
            entity is XdProjectDocument && entity.getSafe(XdProjectDocument::reporter) == user ||
            entity is XdComment && entity.getSafe(XdComment::author) == user

    /** The bean for the most specific type the entity is of. */
    @Suppress("UNCHECKED_CAST")
    private fun perTypeSecurity(entity: XdEntity): PerTypeEntitySecurity<XdEntity>? =
        ServiceLocator.context.getBeansOfType(PerTypeEntitySecurity::class.java).values
            .filter { it.getXdEntityType().xdClass.isInstance(entity) }
            .maxByOrNull { generateSequence<Class<*>>(it.getXdEntityType().xdClass) { c -> c.superclass }.count() }
            as PerTypeEntitySecurity<XdEntity>?
}

val security: SecurityService get() = ServiceLocator.getBean("security") as SecurityService

fun XdEntity.isAccessible(operation: Operation, user: XdUser = loggedInUser): Boolean = security.isAccessible(this, operation, user)

@JvmName("isEntityAccessible")
fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser = loggedInUser): Boolean =
    security.isAccessible(entity, operation, user)
