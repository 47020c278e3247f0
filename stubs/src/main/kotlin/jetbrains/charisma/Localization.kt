// Stand-in of the host's own messages: the help-desk template's name and description, localized when read.
package jetbrains.charisma

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0

object Localization : LocalizationMessagesContainer {
    val helpdeskProjectTemplateName by localize0("ProjectTemplates.helpdesk.name")
    val helpdeskProjectTemplateDescription by localize0("ProjectTemplates.helpdesk.description")
}
