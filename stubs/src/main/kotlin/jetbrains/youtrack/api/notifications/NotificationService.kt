// Stand-in of the host's mail: renders a case's FreeMarker template and appends the message to an in-memory outbox, and logs it.
package jetbrains.youtrack.api.notifications

import freemarker.template.Configuration
import freemarker.template.DefaultObjectWrapperBuilder
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.threadSubjectNotificationProperty
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Component
import java.io.StringWriter
import java.util.concurrent.CopyOnWriteArrayList

class NotificationMessage(
    val caseName: String,
    val to: List<String>,
    val cc: List<String>,
    val subject: String,
    val body: String,
    val headers: Map<String, String>
)

@Component("notificationService")
class NotificationService {
    /** Every message sent, in order. */
    val outbox: MutableList<NotificationMessage> = CopyOnWriteArrayList()

    private val freemarker = Configuration(Configuration.VERSION_2_3_33).apply {
        setClassForTemplateLoading(NotificationService::class.java, "/")
        defaultEncoding = "UTF-8"
    }

    /** Renders `<filePattern>.ftl` with the data's variables (stored entities as Xd entities) and the static template extensions. */
    fun render(case: NotificationCase, data: NotificationData): String {
        val pattern = case.filePattern ?: throw IllegalStateException("Notification case ${case.name} has no template")
        val model = HashMap<String, Any?>(data.values.mapValues { (_, v) -> if (v is Entity) v.toXd<XdEntity>() else v })
        data[commentNotificationProperty]?.let { model[commentNotificationProperty.name] = NotificationCommentAdapter(it) }
        val statics = DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_33).build().staticModels
        ServiceLocator.context.getBeansOfType(StaticNotificationConfigurationExtension::class.java).values.forEach {
            model[it.refName] = statics[it.clazz.name]
        }
        return StringWriter().also { freemarker.getTemplate("$pattern.ftl").process(model, it) }.toString()
    }

    fun send(case: NotificationCase, to: List<XdUser>, cc: List<XdUser>, data: NotificationData, headers: Map<String, String>): NotificationMessage {
        val subject = data[subjectNotificationProperty] ?: data[threadSubjectNotificationProperty] ?: case.header.value
        val message = NotificationMessage(case.name, to.mapNotNull { it.email }, cc.mapNotNull { it.email }, subject, render(case, data), headers)
        outbox += message
        logger.info { "Mail [${case.name}] to ${message.to} cc ${message.cc}: $subject\n${message.body}" }
        return message
    }

    /** Sends the case about the issue to one user at once. */
    fun notifyCase(case: NotificationCase, recipient: XdUser, issue: XdIssue, fill: NotificationData.() -> Unit) {
        val data = NotificationData()
        data[recipientNotificationProperty] = recipient.entity
        data[issueNotificationProperty] = IssueEntitySnapshotAdapter(issue)
        data.fill()
        send(case, listOf(recipient), emptyList(), data, emptyMap())
    }

    companion object : KLogging()
}

val notificationService: NotificationService
    get() = ServiceLocator.getBean("notificationService") as NotificationService

/** A message prepared for sending; `persist()` fills its data and sends it. With ccOnly the recipient is addressed only through cc. */
class NotificationPersistJob(
    val case: NotificationCase,
    val recipient: XdUser,
    val ccUsers: List<XdUser>,
    val ccOnly: Boolean,
    val headers: Map<String, String>,
    private val fill: (NotificationData) -> Unit
) {
    fun persist(): NotificationMessage {
        val data = NotificationData().also(fill)
        return notificationService.send(case, if (ccOnly) emptyList() else listOf(recipient), ccUsers, data, headers)
    }
}

/** Puts the headers that keep all mails about an issue in one thread. */
@Component("threadingEmailController")
class ThreadingEmailController {
    fun includeInEmailThread(issue: XdIssue, headers: MutableMap<String, String>) {
        val threadId = "<${issue.idReadable}@localhost>"
        headers["In-Reply-To"] = threadId
        headers["References"] = threadId
    }
}

val threadingEmailController: ThreadingEmailController
    get() = ServiceLocator.getBean("threadingEmailController") as ThreadingEmailController

/** Sample data for template previews. */
@Component("previewTestDataBuilder")
class PreviewTestDataBuilder {
    /** The latest issue. */
    val issue: XdIssue
        get() = XdIssue.all().toList().lastOrNull() ?: throw IllegalArgumentException("There is no issue to use as test data")
}

val previewTestDataBuilder: PreviewTestDataBuilder
    get() = ServiceLocator.getBean("previewTestDataBuilder") as PreviewTestDataBuilder
