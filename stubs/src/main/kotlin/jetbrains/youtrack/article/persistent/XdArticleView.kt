// Stand-in of the host's record of a knowledge-base article a user looked at before reporting.
package jetbrains.youtrack.article.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdArticleView(entity: Entity) : XdEntity(entity) {
    var articleId: String? by xdStringProp()
    var viewer: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var timestamp: Long by xdLongProp()

    companion object : XdNaturalEntityType<XdArticleView>()
}
