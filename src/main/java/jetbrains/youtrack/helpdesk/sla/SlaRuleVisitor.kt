/*
 * Builds SlaRule objects from script values of the "sla" kind: createRule starts a rule named by
 * the script's full name, and visit lets the base visitor fill it in before reading its guard and
 * three callbacks.
 */
package jetbrains.youtrack.helpdesk.sla

import jetbrains.youtrack.scripts.visitors.ObjectVisitor
import jetbrains.youtrack.workflow.visitors.RuleVisitor
import org.graalvm.polyglot.Value
import org.springframework.stereotype.Component

@Component("slaRuleVisitor")
class SlaRuleVisitor : RuleVisitor<SlaRule>(setOf("sla")) {
    override fun createRule(jsRule: Value, ctx: ObjectVisitor.VisitingContext): SlaRule {
        return SlaRule(ctx.scriptFullName)
    }

    override fun visit(jsRule: Value, ctx: ObjectVisitor.VisitingContext): SlaRule {
        return super.visit(jsRule, ctx).apply {
            // The guard goes through findRequiredGuard and onEnter, onBreach and action through
            // findAction, each looked up by its name qualified with ctx.toFqn.
            guard = findRequiredGuard(jsRule, ctx.toFqn("guard"))
            onEnter = findAction(jsRule, ctx.toFqn("onEnter"))
            onBreach = findAction(jsRule, ctx.toFqn("onBreach"))
            action = findAction(jsRule, ctx.toFqn("action"))
        }
    }
}
