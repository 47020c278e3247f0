// Stand-in of the host's transaction helpers over the in-memory store.
package jetbrains.youtrack.core

import kotlinx.dnq.store.MemoryStore
import kotlinx.dnq.store.container.StoreContainer

object TransientStoreContainer : StoreContainer

/** Runs the block in the current transaction, or in a new one that is flushed at the end and rolled back on failure. */
fun <T> transactional(block: () -> T): T = MemoryStore.transactional(block)

fun flush() = MemoryStore.session().flush()
