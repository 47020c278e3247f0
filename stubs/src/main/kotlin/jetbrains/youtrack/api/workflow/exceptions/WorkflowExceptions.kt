// Stand-in of the host's workflow errors: a rule's failure on an entity, with a localized message.
package jetbrains.youtrack.api.workflow.exceptions

import jetbrains.youtrack.core.l10n.LocalizationObject
import kotlinx.dnq.XdEntity

open class WorkflowException(val entity: XdEntity?, val workflowName: String?, val localizationObject: LocalizationObject) : RuntimeException() {
    override val message: String get() = localizationObject.localizedMessage
}

class FieldRequiredException(entity: XdEntity?, workflowName: String?, fieldName: String) :
    WorkflowException(entity, workflowName, LocalizationObject("FieldRequiredException.{0}_is_required", fieldName))
