// Stand-in of the host's visible-to entities: issues and comments limited to permitted users and groups.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

/** Visible to everyone when both lists are empty, else only to the listed users and the members of the listed groups. */
abstract class XdVisibilityEntity(entity: Entity) : XdEntity(entity) {
    val permittedUser: XdMutableQuery<XdUser> by xdLink0_N(XdUser)
    val permittedGroup: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup)

    companion object : XdNaturalEntityType<XdVisibilityEntity>()
}

/** A document of a project with a reporter: an issue. */
abstract class XdProjectDocument(entity: Entity) : XdVisibilityEntity(entity) {
    var project: XdProject by xdLink1(XdProject)
    var reporter: XdUser by xdLink1(XdUser)
    abstract val idReadable: String

    companion object : XdNaturalEntityType<XdProjectDocument>()
}

abstract class XdComment(entity: Entity) : XdVisibilityEntity(entity) {
    var author: XdUser by xdLink1(XdUser)
    var text: String? by xdBlobStringProp()

    /** The document the comment is posted to. */
    abstract val container: XdProjectDocument
    val project: XdProject get() = container.project

    companion object : XdNaturalEntityType<XdComment>()
}
