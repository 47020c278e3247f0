// Stand-in of the host's store container: names the store an entity type lives in (one store here).
package kotlinx.dnq.store.container

interface StoreContainer
