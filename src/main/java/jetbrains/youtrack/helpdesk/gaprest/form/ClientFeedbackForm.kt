/*
 * Turns a submitted help desk feedback form into a reported issue. The resource carries the
 * client's input: summary, description, email, an optional reporter, custom field values and
 * article views. createIssue resolves the reporter through getReporter, then builds and reports a
 * draft under a temporary server principal. After that it queues a confirmation email and saves
 * the article views. idReadable is taken from a request attribute stored under ISSUE_KEY.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

import jetbrains.charisma.customfields.plugin.RequiredFieldsCheckingHandler
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.issueFieldsPlugin
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.draft.DraftsProvider
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.service.draftService
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.heldesk.HelpdeskChannel
import jetbrains.youtrack.api.workflow.configuration.IgnoredRuleExceptionsHandler
import jetbrains.youtrack.api.workflow.exceptions.FieldRequiredException
import jetbrains.youtrack.article.gaprest.ArticleView
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.helpdesk.persistent.XdCustomFieldFeedbackBlock
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import jetbrains.youtrack.helpdesk.service.helpdeskReporterService

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filterIsInstance

import mu.KLogging

@SecondarySerializer
class ClientFeedbackForm : DatabaseEntity() {

  companion object : KLogging() {
    /**
     * Name of the request attribute that idReadable reads; idReadable is null when there is no
     * current request or the attribute is unset.
     */
    const val ISSUE_KEY = "issueKey"
  }

  override val xdEntity: XdFeedbackForm by entityDelegate()
  /**
   * Exposes the same stored entity as a FeedbackForm resource.
   */
  val form: FeedbackForm by readOnlyDelegate {
    XodusDatabase.wrap(FeedbackForm::class.java, xdEntity.entity)
  }.resource(SingleValueResourceFactory())
  val summary: String by delegate()
  val description: String? by delegate()
  val email: String by delegate()
  val reporter: User? by nullableDelegate()

  val idReadable by readOnlyDelegate {
    gapRequest?.getAttribute(ISSUE_KEY)
  }

  @Suppress("UNUSED")
  val captchaToken: String? by delegate()
  val fields: List<IssueCustomField> by delegate()
  val articleViews: List<ArticleView> by delegate()

  /**
   * Access is granted unconditionally; the reporter-on-behalf check happens in getReporter.
   */
  override fun isAccessible(): Boolean = true

  /**
   * Returns the new issue paired with whether the confirmation notification jobs were persisted.
   */
  fun createIssue(feedbackForm: XdFeedbackForm): Pair<XdIssue, Boolean> {
    val project = feedbackForm.parent.project
    // A guest session counts as no logged-in user.
    val loggedInReporter = loggedInUser.takeUnless { it.isGuest }
    val (reporter, isAuthorized) = getReporter(feedbackForm, loggedInReporter)

    // In a restricted project, a reporter-type user is added to the project's help desk reporters
    // only if the logged-in user may UPDATE the project.
    if (project.restricted && reporter.type == XdUserType.REPORTER && loggedInReporter != null) {
      if (security.isAccessible(project, Operation.UPDATE, loggedInReporter)) {
        project.helpDeskSettings.reporters.add(reporter)
      }
    }

    // Anonymous submissions run under the resolved reporter's principal; otherwise the logged-in
    // user's principal is used.
    val issueCreator = loggedInReporter ?: reporter
    val xdIssue: XdIssue
    try {
      // The finally block unsets this principal even if building, checking or reporting the draft
      // throws.
      principalManager.setTemporaryServerPrincipal(issueCreator)
      val draft = ruleEngineDisabled.runWith {
        val newDraft = DraftsProvider(loggedInUser).getNewDraft(project).also {
          it.reporter = reporter
          it.creator = loggedInReporter
          it.project = project
          // Set when a guest submits by email, since getReporter then returns false.
          it.unauthenticatedReporter = !isAuthorized
          it.setSummary(summary)
          // Stays null unless the client sent a description.
          it.description = description.takeIf { provides(Issue::description) }
          it.permittedGroup.add(project.team)
          it.channel = feedbackForm
        }
        XodusDatabase.wrap(Issue::class.java, newDraft.entity)
      }
      // Both handlers are set before the fields are applied; required fields are checked instead
      // by the loop below, against the form's own blocks.
      IgnoredRuleExceptionsHandler.ignoreRuntimeErrorsInTransaction()
      RequiredFieldsCheckingHandler.ignoreRequiredFields()
      issueFieldsPlugin.setIssueFields(draft, fields, true)

      // required fields of the form's custom field blocks must be filled in
      feedbackForm.blocks
        .filterIsInstance(XdCustomFieldFeedbackBlock)
        .asSequence()
        .filter { !it.projectField.canBeEmpty && it.projectField.isVisibleInIssue(draft.xdEntity) }
        .filter { it.projectField.prototype.getValues(draft.xdEntity).isEmpty() }
        .forEach {
          // Throws on the first visible, non-optional block field that has no value, so
          // reportDraft is never reached.
          throw FieldRequiredException(draft.xdEntity, "@jetbrains/required-custom-fields-feature",
            it.projectField.prototype.presentation)
        }

      xdIssue = draftService.reportDraft(draft.xdEntity)
    } finally {
      principalManager.unsetTemporaryServerPrincipal()
    }

    var confirmationEmailSent = false
    // Sends only when the reporter has an email and an SMTP sender is configured. A failure is
    // logged, the flag stays false, and the issue is still returned.
    if (reporter.email != null && xdNotificationsConfig.smtpFrom != null) {
      try {
        helpdeskReporterService.createConfirmationNotificationPersistJobs(reporter, xdIssue, HelpdeskChannel.ONLINE_FORM)
          .forEach { it.persist() }
        confirmationEmailSent = true
      } catch (e: Throwable) {
        logger.error("Failed to send confirmation email for client feedback form", e)
      }
    }

    // Article views are saved only if the request supplied them.
    if (provides(ClientFeedbackForm::articleViews)) {
      articleViews.forEach { it.save() }
    }

    return xdIssue to confirmationEmailSent
  }

  /**
   * Resolves the reporter in this order: an explicit reporter (agents only), then the email, then
   * the logged-in user. A guest sending "a@b" gets the email reporter with false. A non-agent
   * naming a reporter gets 403 even if an email is present.
   */
  private fun getReporter(feedbackForm: XdFeedbackForm, loggedInReporter: XdUser?): Pair<XdUser, Boolean> {
    return when {
      provides(ClientFeedbackForm::reporter) -> {
        if (loggedInReporter != null && feedbackForm.parent.isAgent(loggedInReporter)) {
          reporter!!.findSecured<User, XdUser>().xdEntity to true
        } else {
          throw ForbiddenException("Only agent can report issue on behalf of reporter")
        }
      }
      // An empty email falls through to the logged-in user, or to 400 for guests.
      provides(ClientFeedbackForm::email) && email.isNotEmpty() -> {
        helpdeskReporterService.getOrCreateReporterFromEmail(email) to (loggedInReporter !== null)
      }
      loggedInReporter !== null -> loggedInReporter to true
      else -> {
        throw BadRequestException("No reporter provided")
      }
    }
  }
}
