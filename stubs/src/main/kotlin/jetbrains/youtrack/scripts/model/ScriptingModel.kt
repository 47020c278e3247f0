// Stand-in of the host's scripting model: script contexts, actions, requirements, and the objects loaded from scripts with GraalJS.
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.pluggableObject
import jetbrains.youtrack.scripts.visitors.ObjectVisitor
import jetbrains.youtrack.scripts.wrappers.ContextView
import jetbrains.youtrack.scripts.wrappers.EntitiesView
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.Session
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap

/** What a running script sees. */
abstract class AbstractScriptingContext

/** The context of the current transaction, for rules run by the store's change handlers. */
class TransactionScriptingContext(val session: Session) : AbstractScriptingContext()

/** A context about one entity. */
abstract class AbstractObjectAwareContext(val target: XdEntity) : AbstractScriptingContext()

/** A script function run with a context, which it sees through a ContextView. */
class Action(val fqn: String, private val function: Value) {
    fun action(context: AbstractObjectAwareContext) {
        function.execute(ContextView(context))
    }
}

/** The entities and fields a script needs: `name` is the entity type, e.g. Issue. */
class Requirement(val name: String, val fields: List<RequiredField>)

class RequiredField(val name: String, val type: RequiredFieldType, val ctxKey: String)

class RequiredFieldType(val name: String)

/** The object of an attached script entry, and whether it runs in the project. */
class PluggableObjectUsage(val scriptingObject: Any?, val isApplicable: Boolean, val isActivated: Boolean)

@Component("loadedPluggableObjectsLocal")
class LoadedPluggableObjects {
    /** For each project, the usages of the script entries attached to it. */
    val objectIsApplicable: Map<XdProject, Map<XdPluginEntry, PluggableObjectUsage>>
        get() = XdPluginEntryConfiguration.all().toList().groupBy { it.pluginConfiguration.project }.mapValues { (_, configs) ->
            configs.associate {
                val scriptingObject = it.entry.pluggableObject
                it.entry to PluggableObjectUsage(scriptingObject, scriptingObject != null, it.pluginConfiguration.enabled)
            }
        }
}

val loadedPluggableObjectsLocal: LoadedPluggableObjects
    get() = ServiceLocator.getBean("loadedPluggableObjectsLocal") as LoadedPluggableObjects

/**
 * Loads script entries with GraalJS and keeps the result until the script changes. A script is a module body that
 * sets `exports.rule`; `require(...)` answers the EntitiesView, whose `Issue.<type>(rule)` marks the rule with that type.
 * The ObjectVisitor bean of the rule's type turns it into a Kotlin object.
 */
@Component("scriptingObjectRefresher")
class ScriptingObjectRefresher {
    private class Loaded(val script: String, val context: Context, val scriptingObject: Any?)

    private val loaded = ConcurrentHashMap<String, Loaded>()

    fun load(entry: XdPluginEntry): Any? {
        val script = entry.script ?: return null
        loaded[entry.xdId]?.takeIf { it.script == script }?.let { return it.scriptingObject }
        val context = Context.newBuilder("js").allowHostAccess(HostAccess.ALL).option("engine.WarnInterpreterOnly", "false").build()
        val exports = context.eval("js", "(function(exports, require) {\n$script\n;return exports;})")
            .execute(context.eval("js", "({})"), ProxyExecutable { EntitiesView })
        val rule = exports.getMember("rule")
        val type = rule?.getMember("type")?.takeIf { it.isString }?.asString()
        val visitor = ServiceLocator.context.getBeansOfType(ObjectVisitor::class.java).values.firstOrNull { type in it.types }
        val scriptingObject = if (rule != null && visitor != null) visitor.visit(rule, ObjectVisitor.VisitingContext(entry.fullName)) else null
        loaded.put(entry.xdId, Loaded(script, context, scriptingObject))?.context?.close()
        return scriptingObject
    }

    /** The object loaded now from the same entry, after a change of its script. */
    fun refresh(scriptingObject: Any): Any {
        val entryId = loaded.entries.firstOrNull { it.value.scriptingObject === scriptingObject }?.key ?: return scriptingObject
        return XdPluginEntry.tryFindById(entryId)?.let { load(it) } ?: scriptingObject
    }
}

val scriptingObjectRefresher: ScriptingObjectRefresher
    get() = ServiceLocator.getBean("scriptingObjectRefresher") as ScriptingObjectRefresher
