/*
 * Defines a singleton super-user for helpdesk notifications, kept in the transient store
 * container. When the singleton is created, initSingleton runs the base super-user setup first,
 * then assigns a fresh login and a generated password, and finally sets the localized display name
 * through localize.
 */
package jetbrains.youtrack.helpdesk.persistent

import java.util.UUID
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.security.AllowAllSecurity
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.helpdesk.Localization
import kotlinx.dnq.singleton.XdSingletonEntityType

/**
 * Super-user named after the helpdesk notifications, with a random login and generated password.
 */

@AllowAllSecurity
@ApiClass
@ApiJsIgnore
class XdHelpdeskSystemUser(entity: Entity) : XdSuperUser(entity) {

    companion object : XdSingletonEntityType<XdHelpdeskSystemUser>("HelpdeskSystemUser", TransientStoreContainer) {

        override fun XdHelpdeskSystemUser.initSingleton() {
            XdSuperUser.doInit(this)
            // A random UUID gives each created instance a login that is practically unique.
            login = UUID.randomUUID().toString()
            PasswordGenerator.generateFor(this)
            localize()
        }
    }

    /**
     * Public, so the display name can be set again from Localization outside initialization.
     */
    fun localize() {

        fullName = Localization.helpdeskNotificationsUser()
    }
}
