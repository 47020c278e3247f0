// Stand-in of the host's store validation exceptions; a ConstraintsValidationException at flush rolls the transaction back.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.database.TransientEntity

abstract class DataIntegrityViolationException(
    message: String,
    val displayMessage: String = message,
    val entity: TransientEntity? = null
) : RuntimeException(message)

open class SimplePropertyValidationException(
    message: String,
    displayMessage: String,
    entity: TransientEntity?,
    val propertyName: String
) : DataIntegrityViolationException(message, displayMessage, entity)

class ConstraintsValidationException(val causes: Set<DataIntegrityViolationException>) :
    RuntimeException(causes.joinToString("; ") { it.message ?: "" })
