// Stand-in of the host's forwarding REST delegate: reads and writes another object's property.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.metadata.BoundDelegate
import jetbrains.gap.resource.metadata.PropertyDelegate
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

fun <T> delegateTo(target: () -> KMutableProperty0<T>): PropertyDelegate<Any?, T> = object : BoundDelegate<Any?, T?>(null) {
    override fun read(thisRef: Any?, property: KProperty<*>): T = target().get()
    @Suppress("UNCHECKED_CAST")
    override fun write(thisRef: Any?, property: KProperty<*>, value: T?) = target().set(value as T)
} as PropertyDelegate<Any?, T>
