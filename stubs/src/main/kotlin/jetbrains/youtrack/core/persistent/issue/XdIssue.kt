// Stand-in of the host's issue: summary, reporter, project, draft state; numbered and given its project's visibility when reported or moved.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicyProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.store.MemEntity
import kotlinx.dnq.store.MemoryStore
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import org.springframework.stereotype.Component

class XdIssue(entity: Entity) : XdProjectDocument(entity) {
    var summary: String by XdProperty(false) { "" }
    var description: String? by xdBlobStringProp()
    var creator: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    /** Set while the issue is a draft of this user; cleared when the draft is reported. */
    var draftOwner: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var channel: XdChannel? by xdLink0_1(XdChannel, onTargetDelete = OnDeletePolicy.CLEAR)
    var unauthenticatedReporter: Boolean by xdBooleanProp()
    var numberInProject: Long by xdLongProp()

    override val idReadable: String
        get() {
            if (MemoryStore.sessionOrNull() != null) assignNumber()
            return if (numberInProject > 0) "${project.shortName}-$numberInProject" else xdId
        }

    val isDraft: Boolean get() = draftOwner != null
    val isReported: Boolean get() = !isDraft
    /** Reported in the changes since the last flush: created reported, or a draft just reported. */
    val becomesReported: Boolean get() = isReported && (isNew || hasChanges(XdIssue::draftOwner))
    val deleted: Boolean get() = isRemoved

    @JvmName("setSummaryTrimmed")
    fun setSummary(value: String) {
        summary = value.trim()
    }

    fun getUrl(): String = "${xdNotificationsConfig.baseUrl}/issue/$idReadable"

    /** A reported issue gets the next number of its project. */
    private fun assignNumber() {
        val project = getSafe(XdProjectDocument::project) ?: return
        if (entity !is MemEntity || isDraft || numberInProject > 0) return
        numberInProject = 1 + (all().asSequence()
            .filter { it.getSafe(XdProjectDocument::project) == project }
            .maxOfOrNull { it.numberInProject } ?: 0L)
    }

    override fun beforeFlush() = assignNumber()

    companion object : XdNaturalEntityType<XdIssue>()
}

/** Gives a reported issue the visibility its project's policy sets, and again on a move where the policy's provider asks for it. */
@Component
class IssueVisibilityListener : SelfRegisteredXdListener<XdIssue>() {
    override fun addedSyncBeforeConstraints(added: XdIssue) {
        if (added.isReported) added.project.visibilityPolicy.applyVisibility(added)
    }

    override fun updatedSyncBeforeConstraints(old: XdIssue, current: XdIssue) {
        val moved = current.isReported && current.hasChanges(XdProjectDocument::project) &&
            ServiceLocator.context.getBeansOfType(VisibilityPolicyProvider::class.java).values.firstOrNull { it.isApplicableTo(current.project) }
                ?.shouldUpdateVisibilityOnProjectChange(old.project, current.project, current) == true
        if (current.becomesReported || moved) current.project.visibilityPolicy.applyVisibility(current)
    }
}
