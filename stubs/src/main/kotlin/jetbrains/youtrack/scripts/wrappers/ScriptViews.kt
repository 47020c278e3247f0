// Stand-in of the host's script wrappers: what workflow JavaScript sees of a rule's context, of entities, their fields and workflow functions.
package jetbrains.youtrack.scripts.wrappers

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.workflow.model.EventContext
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyArray
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject
import org.springframework.core.io.support.PathMatchingResourcePatternResolver
import org.springframework.core.type.classreading.CachingMetadataReaderFactory
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/** The functions the host's code and its plug-ins give workflows: static (extension) functions marked for the workflow scope. */
object WorkflowFunctions {
    val all: List<Method> by lazy {
        val resolver = PathMatchingResourcePatternResolver()
        val readers = CachingMetadataReaderFactory(resolver)
        resolver.getResources("classpath*:jetbrains/**/*Kt.class").mapNotNull {
            runCatching { Class.forName(readers.getMetadataReader(it).classMetadata.className, false, javaClass.classLoader) }.getOrNull()
        }.flatMap { it.declaredMethods.asList() }.filter { m ->
            Modifier.isStatic(m.modifiers) && Modifier.isPublic(m.modifiers) && m.parameterCount > 0 &&
                m.getAnnotation(ApiMethod::class.java)?.scopes?.let { it.isEmpty() || ApiScope.WORKFLOW in it } == true
        }
    }

    fun find(receiver: Any, name: String): Method? = all.firstOrNull { it.name == name && it.parameterTypes[0].isInstance(receiver) }
}

/** A read-only object with computed members. */
abstract class ScriptObject : ProxyObject {
    abstract fun member(key: String): Any?
    override fun getMember(key: String): Any? = member(key)
    override fun hasMember(key: String): Boolean = member(key) != null
    override fun getMemberKeys(): Any = ProxyArray.fromArray()
    override fun putMember(key: String, value: Value?): Unit = throw UnsupportedOperationException("$key can't be set")
}

private fun cap(name: String) = name.replaceFirstChar { it.uppercaseChar() }

/** What a script gets for a host value: entities as views, the rest as is. */
fun toScript(value: Any?, aliases: Map<String, String> = emptyMap()): Any? = if (value is XdEntity) EntityView(value, aliases) else value

/** A host value for a script value: views give their entities, numbers that are whole give longs. */
fun fromScript(value: Value?, type: Class<*> = Any::class.java): Any? = when {
    value == null || value.isNull -> null
    value.isProxyObject -> value.asProxyObject<ProxyObject>().let { (it as? EntityView)?.entity ?: it }
    type != Any::class.java -> value.`as`(type.kotlin.javaObjectType)
    value.isNumber -> if (value.fitsInLong()) value.asLong() else value.asDouble()
    value.isString -> value.asString()
    value.isBoolean -> value.asBoolean()
    value.isHostObject -> value.asHostObject<Any>()
    else -> value.`as`(Any::class.java)
}

private fun call(method: Method, receiver: Any, args: Array<out Value>, aliases: Map<String, String>): Any? {
    val types = method.parameterTypes
    val params = listOf(receiver) + (1 until types.size).map { fromScript(args.getOrNull(it - 1), types[it]) }
    return toScript(invoke(method, null, *params.toTypedArray()), aliases)
}

/** Runs the method; its own error is thrown as is. */
private fun invoke(method: Method, target: Any?, vararg params: Any?): Any? =
    try { method.invoke(target, *params) } catch (e: InvocationTargetException) { throw e.targetException }

/**
 * An entity for scripts: its workflow functions (`get` ones also read as properties), its getters, and for an issue
 * `fields` by name or by the rule's requirement key.
 */
class EntityView(val entity: XdEntity, private val aliases: Map<String, String> = emptyMap()) : ScriptObject() {
    override fun member(key: String): Any? {
        if (key == "fields" && entity is XdIssue) return FieldsView(entity, aliases)
        WorkflowFunctions.find(entity, key)?.let { m -> return ProxyExecutable { call(m, entity, it, aliases) } }
        WorkflowFunctions.find(entity, "get${cap(key)}")?.takeIf { it.parameterCount == 1 }?.let { return call(it, entity, emptyArray(), aliases) }
        val getter = listOf("get${cap(key)}", "is${cap(key)}").firstNotNullOfOrNull { name ->
            entity.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == 0 }
        } ?: return null
        return toScript(invoke(getter, entity), aliases)
    }
}

/** The values of an issue's project fields, by field name or requirement key; dates are milliseconds. */
class FieldsView(private val issue: XdIssue, private val aliases: Map<String, String>) : ScriptObject() {
    private fun prototype(key: String) = (aliases[key] ?: key).let { name ->
        issue.project.fields.asSequence().map { it.prototype }.firstOrNull { it.name == name }
    }

    override fun member(key: String): Any? = prototype(key)?.getValue(issue)?.let { toScript(it) }
    override fun hasMember(key: String) = prototype(key) != null
    override fun putMember(key: String, value: Value?): Unit =
        (prototype(key) ?: throw IllegalArgumentException("No field $key in ${issue.project.shortName}")).setValue(issue, fromScript(value))
}

/** The context a rule's function gets: `issue`, `project`, the rule's requirement keys (as field names), and the context's getters. */
class ContextView(private val context: AbstractObjectAwareContext) : ScriptObject() {
    private val aliases: Map<String, String> =
        (context as? EventContext)?.rule?.requirements.orEmpty().flatMap { it.fields }.associate { it.ctxKey to it.name }

    override fun member(key: String): Any? = when {
        key == "issue" -> (context.target as? XdIssue)?.let { EntityView(it, aliases) }
        key == "project" -> ((context as? EventContext)?.project ?: (context.target as? XdIssue)?.project)?.let { EntityView(it, aliases) }
        key in aliases -> aliases[key]
        else -> context.javaClass.methods.firstOrNull { it.name == "get${cap(key)}" && it.parameterCount == 0 }?.let { invoke(it, context) }?.let { toScript(it, aliases) }
    }
}

/** The entity types of `require(...)`: `Issue.<type>(rule)` marks a rule with its type; `<Type>.<f>()` runs a workflow function of the type. */
object EntitiesView : ScriptObject() {
    override fun member(key: String): Any = if (key == "Issue") RuleTypes else TypeView(key)

    private object RuleTypes : ScriptObject() {
        override fun member(key: String): Any = ProxyExecutable { args -> args[0].also { it.putMember("type", key) } }
    }

    private class TypeView(val type: String) : ScriptObject() {
        override fun member(key: String): Any? = WorkflowFunctions.all.firstOrNull {
            it.name == key && it.parameterTypes[0].simpleName == "Companion" && it.parameterTypes[0].enclosingClass?.simpleName == "Xd$type"
        }?.let { m -> ProxyExecutable { call(m, m.parameterTypes[0].kotlin.objectInstance!!, it, emptyMap()) } }
    }
}
