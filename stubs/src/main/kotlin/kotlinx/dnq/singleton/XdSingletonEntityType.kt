// Stand-in of the host's singleton entity types: the one entity is created on first get() and initialised then.
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.store.MemoryStore
import kotlinx.dnq.store.container.StoreContainer

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer? = null) :
    XdNaturalEntityType<T>(entityType, storeContainer) {
    abstract fun T.initSingleton()

    fun get(): T = all().firstOrNull() ?: MemoryStore.transactional { all().firstOrNull() ?: new { initSingleton() } }
}
