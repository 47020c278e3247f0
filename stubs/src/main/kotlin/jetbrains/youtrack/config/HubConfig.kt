// Stand-in of the host's hub settings, read from Java system properties.
package jetbrains.youtrack.config

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("hubConfig")
class HubConfig {
    val youTrackServiceId: String
        get() = System.getProperty("hub.serviceId", "tracker")
}

@Component("hubUrls")
class HubUrls {
    val hubUrl: String
        get() = System.getProperty("hub.url") ?: (xdNotificationsConfig.baseUrl.trimEnd('/') + "/hub")
}

val ringConfig: HubConfig
    get() = ServiceLocator.getBean("hubConfig") as HubConfig

val ringUrls: HubUrls
    get() = ServiceLocator.getBean("hubUrls") as HubUrls
