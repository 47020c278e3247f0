// Stand-in of the host's apps: an installed plug-in (workflow) and its entries (rules), found by name.
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/** What an app entry belongs to. */
enum class XdAppTag { SLA, WORKFLOW }

class XdPlugin(entity: Entity) : XdEntity(entity) {
    var name: String by xdRequiredStringProp()
    val entries: XdMutableQuery<XdPluginEntry> by xdChildren0_N(XdPluginEntry::plugin)

    companion object : XdNaturalEntityType<XdPlugin>() {
        fun find(name: String): XdPlugin? = query(XdPlugin::name eq name).firstOrNull()
    }
}

class XdPluginEntry(entity: Entity) : XdEntity(entity) {
    var name: String by xdRequiredStringProp()
    var plugin: XdPlugin by xdParent(XdPlugin::entries)
    /** The entry's JavaScript source. */
    var script: String? by xdBlobStringProp()

    /** The plug-in's name and the entry's name: "plugin/entry". */
    val fullName: String get() = "${plugin.name}/$name"

    companion object : XdNaturalEntityType<XdPluginEntry>() {
        fun findByFullName(fullName: String): XdPluginEntry? = all().asSequence().firstOrNull { it.fullName == fullName }
    }
}
