// Stand-in of the host's listener told when a quick fix of a script's problem added a missing field to a project.
package jetbrains.youtrack.scripts.checker.problem.fix

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

interface FieldQuickFixListener {
    fun fieldFixed(projectCustomField: XdProjectCustomField)
}
