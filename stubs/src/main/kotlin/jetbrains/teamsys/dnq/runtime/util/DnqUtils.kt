// Stand-in of the host's session access.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.store.MemoryStore

object DnqUtils {
    fun getCurrentTransientSession(): TransientStoreSession = MemoryStore.session()
}
