// Stand-in of the host's REST access check: a refused check answers 403.
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException

fun assertAccess(accessible: Boolean) {
    if (!accessible) throw ForbiddenException()
}
