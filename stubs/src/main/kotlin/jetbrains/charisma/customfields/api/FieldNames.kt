// Stand-in of the host's custom-field API helpers: the name of a project field is its prototype's name.
package jetbrains.charisma.customfields.api

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

val XdProjectCustomField.name: String get() = prototype.name

@JvmName("nameOf")
fun XdProjectCustomField.getName(): String = name
