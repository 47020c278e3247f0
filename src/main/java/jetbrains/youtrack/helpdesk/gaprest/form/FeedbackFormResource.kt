/*
 * Serves feedback forms as a REST collection under admin/feedbackForms, backed by XdFeedbackForm
 * and the default security filter. Creation is overridden so that a cloneFrom query parameter,
 * read from the injected UriInfo, copies an existing form instead of building one from the posted
 * body.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import javax.ws.rs.ForbiddenException
import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.persistent.tryFindById

import org.springframework.stereotype.Component

@Component
@Path("admin/feedbackForms")
class FeedbackFormResource : XodusRootEntitySequenceResource<XdFeedbackForm?, DatabaseEntity?>(gapStoreProvider, XdFeedbackForm, defaultSecurityFilter) {
    @Context
    private lateinit var args: UriInfo

    /**
     * Separate check that throws 403 unless the logged-in user holds ADMIN_READ_APP.
     */
    fun assertAccess() {
        if (!security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)) {
            throw ForbiddenException()
        }
    }

    override fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        // Only the first cloneFrom value counts; an id matching no form leaves formToClone null,
        // so an ordinary create follows.
        val cloneId = args.queryParameters[CLONE]?.firstOrNull()
        val formToClone = cloneId
                ?.let { XdFeedbackForm.tryFindById(it) }
                ?.takeIf {
                    // The predicate never yields false: without UPDATE on the source form's parent
                    // project the whole request fails with 403 instead of falling back.
                    if (isAccessible(it.parent.project, Operation.UPDATE, loggedInUser)) {
                        true
                    } else {
                        throw ForbiddenException()
                    }
                }

        // The copy keeps the source's parent and the posted entity is ignored; a null clone result
        // also falls back to a plain create.
        return formToClone?.clone(formToClone.parent)?.let { XodusDatabase.wrap(DatabaseEntity::class.java, it.entity) }
                ?: super.doCreate(entity)
    }

    companion object {
        const val CLONE = "cloneFrom"
    }
}
