// Stand-in of the host's stored script settings: apps attached to projects, their entries' configurations, plug-in channels.
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.model.TransactionScriptingContext
import jetbrains.youtrack.scripts.model.scriptingObjectRefresher
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.store.MemoryStore
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import org.springframework.stereotype.Component

/** A channel issues come through that an app provides. */
class XdPluginChannel(entity: Entity) : XdChannel(entity) {
    companion object : XdNaturalEntityType<XdPluginChannel>()

    var name: String by xdRequiredStringProp()
}

/** An app (plug-in) attached to a project. */
class XdProjectPluginConfiguration(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectPluginConfiguration>()

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var plugin: XdPlugin by xdLink1(XdPlugin, onTargetDelete = OnDeletePolicy.CASCADE)
    var enabled: Boolean by xdBooleanProp()
    val entryConfigurations: XdMutableQuery<XdPluginEntryConfiguration> by xdChildren0_N(XdPluginEntryConfiguration::pluginConfiguration)
}

/** One entry (rule) of an attached app. */
class XdPluginEntryConfiguration(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluginEntryConfiguration>()

    var pluginConfiguration: XdProjectPluginConfiguration by xdParent(XdProjectPluginConfiguration::entryConfigurations)
    var entry: XdPluginEntry by xdLink1(XdPluginEntry, onTargetDelete = OnDeletePolicy.CASCADE)
}

private fun XdPlugin.configuration(project: XdProject): XdProjectPluginConfiguration =
    XdProjectPluginConfiguration.filter { it.project == project && it.plugin == this@configuration }.firstOrNull()
        ?: XdProjectPluginConfiguration.new { this.project = project; plugin = this@configuration; enabled = true }

private fun XdProjectPluginConfiguration.configuration(entry: XdPluginEntry): XdPluginEntryConfiguration =
    entryConfigurations.filter { it.entry == entry }.firstOrNull()
        ?: XdPluginEntryConfiguration.new { pluginConfiguration = this@configuration; this.entry = entry }

/** Attaches the app and all its entries to the project; attaching again adds entries that are new. */
fun XdPlugin.attach(project: XdProject): XdProjectPluginConfiguration = configuration(project).also { config ->
    entries.toList().forEach { config.configuration(it) }
}

/** Attaches this entry (and its app) to the project. */
fun XdPluginEntry.attach(project: XdProject): XdPluginEntryConfiguration = plugin.configuration(project).configuration(this)

val XdPlugin.attachedProjects: List<XdProject>
    get() = XdProjectPluginConfiguration.filter { it.plugin == this@attachedProjects }.toList().map { it.project }

/** The object the entry's script defines, loaded with GraalJS. */
val XdPluginEntry.pluggableObject: Any?
    get() = scriptingObjectRefresher.load(this)

/** The script contexts of the current thread; the tail is the innermost, or the transaction's when none is set. */
@Component("scriptingContextHolder")
class ScriptingContextHolder {
    private val contexts = ThreadLocal.withInitial { ArrayList<AbstractScriptingContext>() }

    fun set(context: AbstractScriptingContext) {
        contexts.get().add(context)
    }

    fun remove() {
        contexts.get().removeLastOrNull()
    }

    val tail: AbstractScriptingContext?
        get() = contexts.get().lastOrNull() ?: MemoryStore.sessionOrNull()?.let { TransactionScriptingContext(it) }
}

val scriptingContextHolder: ScriptingContextHolder
    get() = ServiceLocator.getBean("scriptingContextHolder") as ScriptingContextHolder
