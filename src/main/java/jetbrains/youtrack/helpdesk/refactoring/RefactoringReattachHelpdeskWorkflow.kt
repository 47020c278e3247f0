package jetbrains.youtrack.helpdesk.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.attachedProjects

class RefactoringReattachHelpdeskWorkflow : XdRefactoring() {
    override fun apply() {
        // Returns before markApplied when the helpdesk workflow is absent, so the refactoring is
        // then not recorded as applied.
        val helpdeskWorkflow = XdPlugin.find("@jetbrains/youtrack-workflow-helpdesk") ?: return
        // attach the workflow again to every project it is already attached to
        helpdeskWorkflow.attachedProjects.forEach { helpdeskWorkflow.attach(it) }
        markApplied()
    }
}
