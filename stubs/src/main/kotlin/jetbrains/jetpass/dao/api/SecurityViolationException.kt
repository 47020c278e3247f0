// Stand-in of the hub's refusal: an operation the directory does not allow, with its error code.
package jetbrains.jetpass.dao.api

class SecurityViolationException(val code: String, message: String = code) : RuntimeException(message)
