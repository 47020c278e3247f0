// Stand-in of the host's entity change handlers: every ChangeHandlersFactory bean is asked at flush for each changed entity.
package jetbrains.youtrack.api.workflow.configuration

import kotlinx.dnq.XdEntity

enum class HandlerGroup { BEFORE, CYCLIC, AFTER }

/** DONT_INVOKE: not again in this flush; CONDITIONAL: again when another handler changed something; INDIFFERENT: no preference. */
enum class InvocationPolicy { DONT_INVOKE, CONDITIONAL, INDIFFERENT }

abstract class EntityChangeHandler<T : XdEntity>(val entity: T, val priority: Priority) {
    class Priority(val group: HandlerGroup, val order: Int)
    class InvocationResult(val changed: Boolean, val policy: InvocationPolicy)

    abstract fun doInvoke(): InvocationResult
}

interface ChangeHandlersFactory {
    fun create(entity: XdEntity): Iterable<EntityChangeHandler<*>>
}

interface IgnoredRuleExceptionsHandler {
    fun handle(target: XdEntity, ruleName: String, ex: RuntimeException): Boolean

    companion object {
        private val ignoring = ThreadLocal<kotlinx.dnq.store.Session?>()

        /** In the current transaction, a rule's runtime error goes to the handlers instead of failing the change. */
        fun ignoreRuntimeErrorsInTransaction() = ignoring.set(kotlinx.dnq.store.MemoryStore.session())

        val isIgnoringRuntimeErrors: Boolean
            get() = ignoring.get() != null && ignoring.get() === kotlinx.dnq.store.MemoryStore.sessionOrNull()
    }
}
