// Stand-in of the host's notification cases, groups, templates and the data a case's template is rendered with.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdChannel
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

/** A variable a template can read, under its name. */
interface NotificationDataProperty<T> {
    val name: String
    val type: String
}

/** A variable stored as it is. */
interface IdenticalSerializableNotificationDataProperty<T> : NotificationDataProperty<T>

internal fun <T> dataProperty(name: String, type: String): NotificationDataProperty<T> = object : NotificationDataProperty<T> {
    override val name = name
    override val type = type
}

val recipientNotificationProperty: NotificationDataProperty<Entity> = dataProperty("recipient", "User")
val issueNotificationProperty: NotificationDataProperty<IssueEntitySnapshotAdapter> = dataProperty("issue", "Issue")
val commentNotificationProperty: NotificationDataProperty<Entity> = dataProperty("comment", "IssueComment")
val exceptionNotificationProperty: NotificationDataProperty<Throwable> = dataProperty("exception", "Exception")

/** The values of a case's variables, by variable name. */
class NotificationData {
    val values = LinkedHashMap<String, Any?>()

    operator fun <T> set(property: NotificationDataProperty<T>, value: T?) {
        values[property.name] = value
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(property: NotificationDataProperty<T>): T? = values[property.name] as T?
}

interface NotificationHeader {
    val value: String
    val alias: String
}

enum class NotificationComponentType { EMAIL_SUBJECT, EMAIL_BODY }

interface NotificationTemplateDescriptor {
    val fileName: String
}

abstract class AbstractNotificationTemplateDescriptor(override val fileName: String) : NotificationTemplateDescriptor

abstract class NotificationGroup(val name: String, val l10nTitleId: String) {
    abstract val ordinal: Int
    open fun isEnabled(project: XdProject): Boolean = true
    open fun canBeReceived(userType: XdUserType): Boolean = true
}

abstract class PublicNotificationGroup(name: String, l10nTitleId: String) : NotificationGroup(name, l10nTitleId)

interface NotificationCase {
    val name: String
    /** The template is `<filePattern>.ftl`. */
    val filePattern: String?
    val parent: NotificationGroup
    val header: NotificationHeader
    val ordinal: Int
    val availableVariables: Set<NotificationDataProperty<*>>
    fun extendWithTestData(data: NotificationData, recipient: XdUser)
    fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor>
    fun isEnabled(project: XdProject): Boolean
}

abstract class AbstractNotificationCase(
    override val name: String,
    val l10nTitleId: String?,
    val l10nDescriptionId: String?,
    override val filePattern: String?
) : NotificationCase {
    override val ordinal: Int get() = 0
    override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> = emptyList()
    override fun isEnabled(project: XdProject): Boolean = parent.isEnabled(project)
}

/** Mail settings of the issues that came through one kind of channel. */
interface ChannelNotificationExtension {
    fun getChannelType(): XdEntityType<out XdChannel>
    fun defineThreadSubject(container: XdProjectDocument, recipient: XdUser): String?
    fun getReplyToEmail(container: XdProjectDocument): String?
}

/** Makes the static members of `clazz` readable in templates under `refName`. */
abstract class StaticNotificationConfigurationExtension {
    lateinit var clazz: Class<*>
    lateinit var refName: String
}

/** A comment as templates see it. */
class NotificationCommentAdapter(comment: Entity) {
    private val xd = comment.toXd<XdIssueComment>()
    val author: Entity get() = xd.author.entity
    val text: String? get() = xd.text
}

/** Why a user is notified. */
interface Reason {
    val type: String
    val name: String
    val issueId: String
    val underlyingEntityId: String
    val underlyingEntity: Entity
    val mask: Int
}

/** All reasons one user is notified about an issue for. */
class NotificationReason(val recipient: XdUser) {
    val ticketReasons = ArrayList<Reason>()
    var helpdeskReason: Reason? = null
        private set

    fun addTicketReason(reason: Reason) {
        ticketReasons += reason
    }

    fun addHelpdeskReason(reason: Reason) {
        helpdeskReason = reason
    }
}
