/*
 * Builds the REST sub-resource for a project's help desk feedback forms, a Xodus child-entity
 * sequence whose create step can copy an existing form. On create it reads the cloneFrom request
 * parameter, looks the form up by id and checks that the caller may read that form's project. A
 * readable form from another project is refused with 403, and an unreadable one with 404. A found
 * form is cloned into these settings and wrapped as FeedbackForm. Otherwise the ordinary creation
 * of the posted entity runs.
 */
package jetbrains.youtrack.helpdesk.gaprest

import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.filters.getGapRequest
import jetbrains.youtrack.helpdesk.gaprest.form.FeedbackForm
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.persistent.tryFindById

import kotlin.reflect.KMutableProperty1

object FeedBackFormResourceFactory : ResourceFactory<ProjectHelpDeskSettings, Collection<FeedbackForm>> {

    override fun getSubResourceForEntity(parent: ProjectHelpDeskSettings, property: KMutableProperty1<ProjectHelpDeskSettings, Collection<FeedbackForm>>, meta: MetaData<ProjectHelpDeskSettings, Collection<FeedbackForm>>): Any {
        return object : XodusChildEntitySequenceResource<ProjectHelpDeskSettings, FeedbackForm>(parent, property, meta) {
            override fun doCreate(entity: FeedbackForm): FeedbackForm {
                // "cloneFrom" names an existing form of the same project to copy instead of creating a new one
                val cloneId = getGapRequest()?.getParameter("cloneFrom")
                // Null when the request has no cloneFrom parameter or no form has that id; both
                // cases fall through to normal creation.
                val formToClone = cloneId?.let {
                    XdFeedbackForm.tryFindById(cloneId)?.let { formToClone ->
                        if (formToClone.parent.project.isAccessible(Operation.READ, loggedInUser)) {
                            if (formToClone.parent.project != parent.xdEntity.project) {
                                throw ForbiddenException()
                            } else formToClone
                        } else throw NotFoundException()
                    }
                }
                if (formToClone != null) {
                    // clone may return null; in that case the posted entity is created as usual.
                    return formToClone.clone(parent.xdEntity)?.let { XodusDatabase.wrap(FeedbackForm::class.java, it.entity) }
                    ?: super.doCreate(entity)
                } else return super.doCreate(entity)
            }
        }
    }
}
