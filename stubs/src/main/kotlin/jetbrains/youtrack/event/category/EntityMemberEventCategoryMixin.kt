// Stand-in of the host's event categories that take the changes of one member (property or link) of an entity.
package jetbrains.youtrack.event.category

interface EntityMemberEventCategoryMixin {
    val acceptedMemberName: String
}
