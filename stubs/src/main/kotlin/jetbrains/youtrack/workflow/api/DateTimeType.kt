// Stand-in of the host's workflow field types: the name workflow requirements give date-and-time fields.
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.fields.XdField

val XdField.Companion.dateTimeType: String get() = "date and time"
