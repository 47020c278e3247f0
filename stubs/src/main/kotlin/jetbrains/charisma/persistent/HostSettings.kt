// Stand-in of the host's application and notification settings, read from Java system properties.
package jetbrains.charisma.persistent

import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("xdApplicationMetaData")
class ApplicationMetaData {
    val maxUploadFileSize: Long
        get() = java.lang.Long.getLong("upload.maxSize", 10L * 1024 * 1024)
}

@Component("xdNotificationsConfig")
class NotificationsConfig {
    /** The address the tracker is reached at, which links in mails start with. */
    val baseUrl: String
        get() = System.getProperty("tracker.baseUrl") ?: "http://127.0.0.1:${System.getProperty("tracker.port", "8080")}"

    /** The sender of outgoing mail; no mail is sent while it is unset. */
    val smtpFrom: String?
        get() = System.getProperty("mail.from")?.takeIf { it.isNotBlank() }
}

val xdApplicationMetaData: ApplicationMetaData
    get() = ServiceLocator.getBean("xdApplicationMetaData") as ApplicationMetaData

val xdNotificationsConfig: NotificationsConfig
    get() = ServiceLocator.getBean("xdNotificationsConfig") as NotificationsConfig
