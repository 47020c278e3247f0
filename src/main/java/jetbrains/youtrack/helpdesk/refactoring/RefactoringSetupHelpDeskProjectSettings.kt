/*
 * Walks every project once and gives each project without help desk settings a new, disabled
 * settings entity. Projects whose settings are enabled are then switched to the help desk type,
 * and the refactoring is recorded as applied.
 */
package jetbrains.youtrack.helpdesk.refactoring

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.refactoring.XdRefactoring

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getSafe

class RefactoringSetupHelpDeskProjectSettings : XdRefactoring() {
    override fun apply() {
        for (project in XdProject.all().asSequence()) {

            // read the link without failing when it is not set yet
            if (project.getSafe(XdProject::helpDeskSettings) == null) {
                project.helpDeskSettings = XdProjectHelpDeskSettings.new { enabled = false }
            }

            // Freshly created settings are disabled, so this only retypes projects that already
            // had enabled settings; other projects keep their current type.
            if (project.helpDeskSettings.enabled)
                project.type = XdProjectType.HELPDESK
        }
        this.markApplied()
    }
}
