// Stand-in of the host's entity helpers: access checks for the logged-in user and lookup by id.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

fun XdEntity.isAccessible(operation: Operation, user: XdUser = loggedInUser): Boolean = security.isAccessible(this, operation, user)

/** The entity of the type with the id, or null (the type's own lookup). */
fun <T : XdEntity> XdEntityType<T>.tryFindById(id: String): T? = tryFindById(id)
