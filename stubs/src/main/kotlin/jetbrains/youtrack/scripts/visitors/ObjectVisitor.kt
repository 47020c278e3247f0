// Stand-in of the host's script object visitors: each turns the JavaScript objects of its types into Kotlin objects.
package jetbrains.youtrack.scripts.visitors

import org.graalvm.polyglot.Value

interface ObjectVisitor<T : Any> {
    /** The values of the objects' `type` member this visitor reads. */
    val types: Set<String>

    fun visit(jsObject: Value, ctx: VisitingContext): T

    /** The script being read; `toFqn` names one of its members. */
    class VisitingContext(val scriptFullName: String) {
        fun toFqn(member: String): String = "$scriptFullName.$member"
    }
}
