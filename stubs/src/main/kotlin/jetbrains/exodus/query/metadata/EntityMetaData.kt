// Stand-in of the host's entity metadata: the entity type name only.
package jetbrains.exodus.query.metadata

class EntityMetaData(val type: String)
