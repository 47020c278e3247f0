// Stand-in of the host's watch folders: folders users subscribe to with watch rules (saved searches are one kind).
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.watch.RuleType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/** The system user that owns the folders of the system. */
class XdSearchUser(entity: Entity) : XdSuperUser(entity) {
    companion object : XdSingletonEntityType<XdSearchUser>() {
        override fun XdSearchUser.initSingleton() {
            XdSuperUser.doInit(this)
            login = "__search__"
        }
    }
}

abstract class XdWatchFolder(entity: Entity) : XdIssueFolder(entity) {
    open val owner: XdUser get() = XdSearchUser.get()
    /** The projects whose issues the folder holds. */
    open val queryProjects: XdQuery<XdProject> get() = XdProject.all()
    /** Whether users subscribe to the folder themselves. */
    open val explicit: Boolean get() = true
    val watchRules: XdQuery<XdWatchRule> get() = XdWatchRule.query(XdWatchRule::watchFolder eq this)

    companion object : XdNaturalEntityType<XdWatchFolder>()
}

class XdSavedQuery(entity: Entity) : XdWatchFolder(entity) {
    override var owner: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var query: String by xdRequiredStringProp()
    var pinnedByDefault: Boolean by xdBooleanProp()
    val permittedReadUserGroups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    fun getWatchRule(user: XdUser): XdWatchRule? = user.watchRules.firstOrNull(XdWatchRule::watchFolder eq this)

    companion object : XdNaturalEntityType<XdSavedQuery>()
}

/** A user's subscription to a folder: the mask holds one bit per RuleType. */
class XdWatchRule(entity: Entity) : XdEntity(entity) {
    var mask: Int by xdIntProp()
    var owner: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var watchFolder: XdWatchFolder by xdLink1(XdWatchFolder, onTargetDelete = OnDeletePolicy.CASCADE)

    fun set(type: RuleType, value: Boolean) {
        mask = if (value) mask or type.mask else mask and type.mask.inv()
    }

    companion object : XdNaturalEntityType<XdWatchRule>() {
        fun findOrNew(user: XdUser, folder: XdWatchFolder, init: XdWatchRule.() -> Unit): XdWatchRule =
            query((XdWatchRule::owner eq user) and (XdWatchRule::watchFolder eq folder)).firstOrNull() ?: new {
                owner = user
                watchFolder = folder
                init()
            }
    }
}

val XdUser.watchRules: XdQuery<XdWatchRule> get() = XdWatchRule.query(XdWatchRule::owner eq this)
