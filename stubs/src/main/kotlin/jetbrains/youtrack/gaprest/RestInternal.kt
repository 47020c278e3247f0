// Stand-in of the host's REST markers and store handle: internal REST members and the store REST queries run on.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

/** Marks REST classes and members meant for the host's own clients. */
@Retention(AnnotationRetention.RUNTIME)
annotation class RestInternal

@Component("transientEntityStore")
class TransientEntityStore {
    val queryEngine = QueryEngine()
}

val transientEntityStore: TransientEntityStore
    get() = ServiceLocator.getBean("transientEntityStore") as TransientEntityStore
