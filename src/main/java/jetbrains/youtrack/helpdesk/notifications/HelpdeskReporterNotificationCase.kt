/*
 * Base for helpdesk notification cases. It passes its constructor arguments to
 * AbstractNotificationCase and puts every subclass under the helpdesk group, which is looked up by
 * bean name on each read.
 */
package jetbrains.youtrack.helpdesk.notifications

import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationGroup

abstract class HelpdeskReporterNotificationCase(name: String, l10nTitleId: String?, l10nDescriptionId: String?,
                                                filePattern: String?) :
        AbstractNotificationCase(name, l10nTitleId, l10nDescriptionId, filePattern) {
    override val parent: NotificationGroup
        get() = getHelpdeskGroup()
}
