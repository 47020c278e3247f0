// Stand-in of the host's enumeration field type: one value from an enumeration bundle.
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle

val singleEnumFieldType = CustomFieldType("enum[1]", "enum") { bundleName -> XdEnumFieldsBundle.new { name = bundleName } }
