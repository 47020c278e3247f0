// Stand-in of the host's entity listeners: beans of this type are called by the store at flush for entities of their type.
package jetbrains.youtrack.core.persistent

import kotlinx.dnq.XdEntity
import java.lang.reflect.ParameterizedType

abstract class SelfRegisteredXdListener<T : XdEntity> {
    /** The Xd class this listener watches, from its type argument. */
    val entityClass: Class<*> by lazy {
        var c: Class<*> = javaClass
        while (c.superclass != SelfRegisteredXdListener::class.java) c = c.superclass
        val arg = (c.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        (if (arg is ParameterizedType) arg.rawType else arg) as Class<*>
    }

    open fun addedSyncBeforeConstraints(added: T) {}
    open fun updatedSyncBeforeConstraints(old: T, current: T) {}
    open fun removedSyncBeforeConstraints(removed: T) {}
    open fun addedSync(added: T) {}
    open fun updatedSync(old: T, current: T) {}
    open fun removedSync(removed: T) {}
}
