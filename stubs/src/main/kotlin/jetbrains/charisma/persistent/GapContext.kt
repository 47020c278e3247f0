// Stand-in of the host's REST helpers: values kept for one request, and the filter of reported issues.
package jetbrains.charisma.persistent

import jetbrains.youtrack.gaprest.filters.gapRequest
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A value made once per HTTP request (kept as a request attribute); made afresh outside a request. */
fun <T> gapContextLazy(init: () -> T): ReadOnlyProperty<Any, T> = object : ReadOnlyProperty<Any, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val request = gapRequest ?: return init()
        val key = "gapContextLazy:${System.identityHashCode(this)}"
        return request.getAttribute(key) as T? ?: init().also { request.setAttribute(key, it) }
    }
}

/** Keeps the issues that are reported (not drafts) and readable by the current user. */
fun reportedIssuesChildFilter(): (Nothing, Any?) -> Boolean = { _, value ->
    value is Issue && value.xdEntity.isReported && value.isAccessible()
}
