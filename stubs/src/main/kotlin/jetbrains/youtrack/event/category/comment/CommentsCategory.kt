// Stand-in of the host's comments event category: the comments added to, changed on or removed from an issue.
package jetbrains.youtrack.event.category.comment

import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.event.category.EntityMemberEventCategoryMixin
import jetbrains.youtrack.event.category.issue.IssueCategoryMixin
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component("commentsCategory")
class CommentsCategory : AbstractEventCategory(), EntityMemberEventCategoryMixin, IssueCategoryMixin {
    override val acceptedMemberName: String get() = "comments"
}

val commentsCategory: AbstractEventCategory
    get() = ServiceLocator.getBean("commentsCategory") as AbstractEventCategory
