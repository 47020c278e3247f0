// Stand-in of the host's logic error: a rule of the domain was broken by the requested change.
package jetbrains.youtrack.core

class LogicException(message: String) : RuntimeException(message)
