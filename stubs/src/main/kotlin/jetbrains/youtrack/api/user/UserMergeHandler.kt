// Stand-in of the host's user merge and deletion: handler beans move what the user had to the user it is merged into or to a successor.
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

interface UserMergeHandler {
    /** Handlers run in ascending priority. */
    val priority: Int
    fun userMerged(from: XdUser, into: XdUser)
    fun userDeleted(deleted: XdUser, successor: XdUser)
}

@Component("userMergeHandlers")
class UserMergeHandlers(@Autowired(required = false) private val handlers: List<UserMergeHandler>?) {
    /** Lets every handler move what the merged user had to the user it is merged into. */
    fun merge(from: XdUser, into: XdUser) {
        (handlers ?: emptyList()).sortedBy { it.priority }.forEach { it.userMerged(from, into) }
    }

    /** Lets every handler hand what the deleted user had to the successor, then deletes the user. */
    fun delete(deleted: XdUser, successor: XdUser) {
        (handlers ?: emptyList()).sortedBy { it.priority }.forEach { it.userDeleted(deleted, successor) }
        deleted.delete()
    }
}

val userMergeHandlers: UserMergeHandlers get() = ServiceLocator.getBean("userMergeHandlers") as UserMergeHandlers
