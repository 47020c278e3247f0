/*
 * Registers the helpdesk refactorings as a Spring component, filling the inherited refactorings
 * list once after construction in the order written.
 */
package jetbrains.youtrack.helpdesk.refactoring

import javax.annotation.PostConstruct
import jetbrains.youtrack.refactoring.RefactoringList
import org.springframework.stereotype.Component

@Component
class HelpdeskRefactoringList : RefactoringList() {
    @PostConstruct
    fun setup() {
        refactorings = listOf(
            RefactoringSetupHelpDeskProjectSettings(),
            CalculateTicketRelatedUsersForHelpdesk(),
            RefactoringCreateActorSubscriptions(),
            RefactoringReattachHelpdeskWorkflow()
        )
    }
}
