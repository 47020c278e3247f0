// Stand-in of the host's state-machine rules: a script rule `Issue.stateMachine({...})` that owns the fields it requires.
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.scripts.visitors.ObjectVisitor
import jetbrains.youtrack.workflow.visitors.RuleVisitor
import org.graalvm.polyglot.Value
import org.springframework.stereotype.Component

/** Only its kind and its required fields are read here; the stand-in does not drive transitions. */
class StateMachineRule(name: String) : Rule(name) {
    override val shortTypeName: String get() = "stateMachine"
    override val relatedAppTag: XdAppTag get() = XdAppTag.WORKFLOW

    override fun canReallyHandleEvent(event: Event, context: EventContext): Boolean = false

    override fun doHandle(event: Event, context: EventContext): Boolean = false
}

@Component("stateMachineRuleVisitor")
class StateMachineRuleVisitor : RuleVisitor<StateMachineRule>(setOf("stateMachine")) {
    override fun createRule(jsRule: Value, ctx: ObjectVisitor.VisitingContext) = StateMachineRule(ctx.scriptFullName)
}
