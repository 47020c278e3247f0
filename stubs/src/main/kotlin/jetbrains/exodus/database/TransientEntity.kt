// Stand-in of the host's transient entity and session: the in-memory store's session view.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity

interface TransientEntity : Entity {
    val isNew: Boolean
    val isRemoved: Boolean
}

interface TransientStoreSession {
    fun flush()
}
