// Stand-in of the host's field change check: whether an issue's value of a field changed since the last flush.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.store.MemoryStore
import kotlinx.dnq.store.StoreEntity

infix fun XdIssue.hasChanges(field: XdCustomFieldPrototype): Boolean =
    MemoryStore.hasChanges((entity as StoreEntity).live, field.valueKey)
