// Stand-in of the host's user field types: one user or several users as the value.
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.persistence.CustomFieldType

val singleUserFieldType = CustomFieldType("user[1]", "user")
val multiUserFieldType = CustomFieldType("user[*]", "user")
