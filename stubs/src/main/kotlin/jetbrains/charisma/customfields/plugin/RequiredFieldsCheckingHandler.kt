// Stand-in of the host's required-field check: a transaction may switch it off.
package jetbrains.charisma.customfields.plugin

import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.store.MemoryStore

object RequiredFieldsCheckingHandler {
    private val ignoredIn = ThreadLocal<TransientStoreSession?>()

    /** Skips the required-field check for the rest of the current transaction. */
    fun ignoreRequiredFields() = ignoredIn.set(MemoryStore.session())

    val requiredFieldsIgnored: Boolean get() = ignoredIn.get()?.let { it === MemoryStore.sessionOrNull() } ?: false
}
