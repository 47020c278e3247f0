/*
 * Supplies the REST sub-resource for a help desk settings' collection of users. When the settings
 * are enabled it returns a child-link sequence over the settings property. Otherwise it returns a
 * getter whose sequence has no elements and whose element lookup always fails.
 */
package jetbrains.youtrack.helpdesk.gaprest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.security.UserLinkElementGetter
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.util.findSecured

import kotlin.reflect.KMutableProperty1

import javax.ws.rs.NotFoundException

import kotlin.sequences.sequenceOf

object AgentsResourceFactory : ResourceFactory<ProjectHelpDeskSettings, Collection<User>> {

    // Agents are only exposed while the help desk is enabled; otherwise an empty, read-only sequence is returned
    override fun getSubResourceForEntity(parent: ProjectHelpDeskSettings, property: KMutableProperty1<ProjectHelpDeskSettings, Collection<User>>, meta: MetaData<ProjectHelpDeskSettings, Collection<User>>): Any =
            if (parent.enabled) object : ChildLinkSequenceResource<ProjectHelpDeskSettings, User>(parent, property, meta), UserLinkElementGetter {
                // Each element lookup goes through findSecured rather than handing back the linked
                // user as is.
                override fun doFind(value: User) = value.findSecured<User>()
            }
            else object : SequenceGetter<User> {
                override fun getAll() = sequenceOf<User>()
                /**
                 * Since getAll yields nothing, any element request on a disabled desk ends in a
                 * 404 instead of reaching a user.
                 */
                override fun getElementResource(element: User): Any = throw NotFoundException()
            }
}
