// Stand-in of the host's rule visitor: reads a JavaScript rule object, its requirements and its functions into a Rule.
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.model.Action
import jetbrains.youtrack.scripts.model.RequiredField
import jetbrains.youtrack.scripts.model.RequiredFieldType
import jetbrains.youtrack.scripts.model.Requirement
import jetbrains.youtrack.scripts.visitors.ObjectVisitor
import jetbrains.youtrack.workflow.model.Guard
import jetbrains.youtrack.workflow.model.Rule
import org.graalvm.polyglot.Value

/**
 * Requirements are read as issue fields: `requirements: { ctxKey: { name: 'Field', type: 'field type' } }`.
 */
abstract class RuleVisitor<T : Rule>(override val types: Set<String>) : ObjectVisitor<T> {
    abstract fun createRule(jsRule: Value, ctx: ObjectVisitor.VisitingContext): T

    override fun visit(jsObject: Value, ctx: ObjectVisitor.VisitingContext): T = createRule(jsObject, ctx).apply {
        val jsRequirements = jsObject.getMember("requirements")
        val fields = jsRequirements?.takeIf { it.hasMembers() }?.memberKeys.orEmpty().map { key ->
            val field = jsRequirements.getMember(key)
            val type = field.getMember("type")
            RequiredField(field.getMember("name")?.takeIf { it.isString }?.asString() ?: key,
                RequiredFieldType(if (type == null || type.isNull) "" else if (type.isString) type.asString() else type.toString()), key)
        }
        requirements = listOf(Requirement(XdIssue.entityType, fields))
    }

    /** The function member that `fqn` names (its last part), or an error when there is none. */
    fun findRequiredGuard(jsRule: Value, fqn: String): Guard =
        findFunction(jsRule, fqn)?.let { Guard(fqn, it) } ?: throw IllegalArgumentException("$fqn is required")

    fun findAction(jsRule: Value, fqn: String): Action? = findFunction(jsRule, fqn)?.let { Action(fqn, it) }

    private fun findFunction(jsRule: Value, fqn: String): Value? =
        jsRule.getMember(fqn.substringAfterLast('.'))?.takeIf { it.canExecute() }
}
