/*
 * Supplies the related-user change handler to the workflow engine as a Spring component. create
 * returns a one-element list only for an issue that is not removed and whose project type is
 * HELPDESK, and an empty list for anything else.
 */
package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.api.workflow.configuration.ChangeHandlersFactory
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.HandlerGroup
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

@Component
class TicketRelatedUserChangeHandlerFactory : ChangeHandlersFactory {
    override fun create(entity: XdEntity): Iterable<EntityChangeHandler<*>> {
        // The removed check comes first, so the project of a removed issue is never read.
        return if (entity is XdIssue && !entity.isRemoved && entity.project.type == XdProjectType.HELPDESK) {
            listOf(
                TicketRelatedUserChangeHandler(
                    entity,
                    EntityChangeHandler.Priority(HandlerGroup.BEFORE, Int.MAX_VALUE)
                )
            )
        } else {
            emptyList()
        }
    }
}
