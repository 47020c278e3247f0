// Stand-in of the host's state field type: one value from a bundle of states.
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle

val singleStateFieldType = CustomFieldType("state[1]", "state") { bundleName -> XdStatesBundle.new { name = bundleName } }
