// Stand-in of the host's REST article view: stored with the viewer and the time when saved.
package jetbrains.youtrack.article.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.article.persistent.XdArticleView
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class ArticleView : DatabaseEntity() {
    override val xdEntity: XdArticleView by entityDelegate()

    var articleId: String? by string()

    override fun updateFrom(that: Entity) {
        apply(that, ArticleView::articleId)
        xdEntity.viewer = loggedInUser
        xdEntity.timestamp = systemTimeService.getNow()
    }
}
