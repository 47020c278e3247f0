// Stand-in of the host's group field type: one user group as the value.
package jetbrains.charisma.customfields.complex.group

import jetbrains.charisma.customfields.persistence.CustomFieldType

val singleGroupFieldType = CustomFieldType("group[1]", "group")
