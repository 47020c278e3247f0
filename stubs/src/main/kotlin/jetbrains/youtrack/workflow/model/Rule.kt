// Stand-in of the host's workflow rules: a rule from a script handles events in a context when it can.
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.api.workflow.configuration.IgnoredRuleExceptionsHandler
import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.model.Requirement
import jetbrains.youtrack.scripts.wrappers.ContextView
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import mu.KLogging
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.Value

open class Event(val name: String) {
    override fun toString() = name

    companion object {
        val BEFORE_FLUSH = Event("beforeFlush")
    }
}

/** An event due at a time; its name is what the scheduled events queue keeps. */
open class TimeEvent(name: String) : Event(name) {
    companion object {
        fun quote(part: String): String = part.replace(":", "\\:")
    }
}

/** What a rule runs with: the target entity, the rule and its project, and the transaction's context. */
open class EventContext(
    val transactionContext: AbstractScriptingContext?,
    target: XdEntity,
    val rule: Rule,
    val project: XdProject?
) : AbstractObjectAwareContext(target) {
    constructor(target: XdEntity, rule: Rule) : this(null, target, rule, (target as? XdIssue)?.project)
}

/** A script function that decides whether a rule runs; it sees the context through a ContextView. */
class Guard(val fqn: String, private val function: Value) {
    fun guard(context: EventContext): Boolean = function.execute(ContextView(context)).let { if (it.isBoolean) it.asBoolean() else !it.isNull }
}

abstract class Rule(val name: String) {
    val fullName: String get() = name
    val fqName: String get() = name
    abstract val shortTypeName: String
    abstract val relatedAppTag: XdAppTag
    var requirements: List<Requirement> = emptyList()

    val xdPluginEntry: XdPluginEntry
        get() = XdPluginEntry.findByFullName(fullName) ?: throw IllegalStateException("No entry of rule $fullName")

    /** Runs the rule for the event if it can handle it; true when it ran. */
    fun handle(event: Event, context: EventContext): Boolean = canHandleEvent(event, context) && doHandle(event, context)

    fun canHandleEvent(event: Event, context: EventContext): Boolean = canReallyHandleEvent(event, context)

    protected abstract fun canReallyHandleEvent(event: Event, context: EventContext): Boolean

    protected abstract fun doHandle(event: Event, context: EventContext): Boolean

    protected fun withLogging(block: () -> Boolean): Boolean {
        logger.debug { "[$fqName] start" }
        return block().also { logger.debug { "[$fqName] done: $it" } }
    }

    /** The error to throw, or null when an IgnoredRuleExceptionsHandler took it in a transaction that ignores rule errors. */
    protected fun wrapRuntimeException(e: Throwable, context: EventContext): RuntimeException? {
        val ex = e as? RuntimeException ?: RuntimeException(e)
        if (!IgnoredRuleExceptionsHandler.isIgnoringRuntimeErrors) return ex
        val handlers = ServiceLocator.context.getBeansOfType(IgnoredRuleExceptionsHandler::class.java).values
        return if (handlers.any { it.handle(context.target, fullName, ex) }) null else ex
    }

    companion object : KLogging() {
        /** The error a script threw from host code, or the error itself. */
        fun handleException(e: Throwable): Throwable =
            if (e is PolyglotException && e.isHostException) e.asHostException() else e
    }
}
