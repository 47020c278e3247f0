/*
 * Manages helpdesk reporter accounts and the email notifications sent to them. A reporter is found
 * or created from an email address, with a unique login derived from the address. Confirmation and
 * comment notifications go through the notification persist service, and each issue snapshot is
 * taken with the reporter as a temporary principal so it shows the reporter's view. Landing and
 * hub invite URLs let a reporter open an issue. When a reporter's email is verified and other
 * accounts already hold that verified email, the reporter is merged into the best match, both in
 * hub and locally.
 */
package jetbrains.youtrack.helpdesk.service

import javax.ws.rs.NotFoundException
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.UserTypeJSON
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.heldesk.HelpdeskChannel
import jetbrains.youtrack.api.heldesk.HelpdeskReporterService
import jetbrains.youtrack.api.heldesk.helpdeskEmailChannel
import jetbrains.youtrack.api.misc.SignatureDuration
import jetbrains.youtrack.api.notifications.NotificationPersistJob
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.threadingEmailController
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.helpdesk.notifications.emailConfirmationLinkNotificationProperty
import jetbrains.youtrack.helpdesk.notifications.helpdeskCommentForReporterNotificationCase
import jetbrains.youtrack.helpdesk.notifications.helpdeskEmailChannelConfirmationCase
import jetbrains.youtrack.helpdesk.notifications.helpdeskOnlineFormConfirmation
import jetbrains.youtrack.helpdesk.notifications.analysis.HelpdeskReason
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.persist.NotificationChannelType
import jetbrains.youtrack.notifications.persist.notificationPersistService
import jetbrains.youtrack.notifications.main.channelNotificationProperty
import jetbrains.youtrack.notifications.main.commentFromReplyNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.api.notifications.commentNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.scripts.extensions.ringId
import jetbrains.youtrack.security.entitySigningService
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.config.ringUrls
import jetbrains.youtrack.api.user.userMergeHandlers
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.persistent.security.ringApi

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.and
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.size
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.query
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.springframework.stereotype.Service

@Service("helpdeskReporterService")
class HelpdeskReporterServiceImpl : HelpdeskReporterService {

  companion object : KLogging() {
    /**
     * Restricts every persisted job built here to the email channel.
     */
    private val ONLY_EMAIL = setOf(NotificationChannelType.EMAIL)
  }

  override fun getOrCreateReporterFromEmail(email: String): XdUser {
    XdUser.query(
      (XdUser::type eq XdUserType.REPORTER) and (XdUser::email eq email)
    ).firstOrNull()?.let {
      return it
    }

    var proposedUniqueLogin = email.split("@").first().let { if (it.length == 1) "_$it" else it }
    proposedUniqueLogin = findUniqueUserLogin(proposedUniqueLogin)
      .takeIf { LoginUtils.isValidLogin(it) }
      ?: findUniqueUserLogin("reporter")

    val uniqueLogin = proposedUniqueLogin
    val reporter = XdUser.findOrNew(XdUser.query(XdUser::login eq uniqueLogin)) {
      this.email = email
      login = uniqueLogin
    }
    // Registration and a generated password happen only for a newly created user. If findOrNew
    // matched an existing login, that user is returned unregistered and only a warning is logged.
    if (reporter.isNew) {
      reporter.register(XdUserType.REPORTER)
      PasswordGenerator.setFor(reporter, PasswordGenerator.generate())
      // Flushes the transient session so the new reporter and its password are written before the
      // user is returned.
      DnqUtils.getCurrentTransientSession().flush()
    } else {
      logger.warn("No new user created for email $email")
    }

    return reporter
  }

  /**
   * Picks the confirmation case for the channel. The subject is the issue summary for email and
   * the readable issue id for the online form. The headers put the message in the issue's email
   * thread.
   */
  override fun createConfirmationNotificationPersistJobs(reporter: XdUser, issue: XdIssue, channel: HelpdeskChannel): List<NotificationPersistJob> {
    val helpdeskCase = when (channel) {
      HelpdeskChannel.EMAIL -> helpdeskEmailChannelConfirmationCase
      HelpdeskChannel.ONLINE_FORM -> helpdeskOnlineFormConfirmation
    }
    val messageHeaders = mutableMapOf<String, String>().also {
      threadingEmailController.includeInEmailThread(issue, it)
    }
    val threadSubject = when (channel) {
      HelpdeskChannel.EMAIL -> issue.summary
      HelpdeskChannel.ONLINE_FORM -> issue.idReadable
    }
    return notificationPersistService.createCommonCaseNotificationPersistJobs(
      helpdeskCase, null, reporter, null, false,
      issue, messageHeaders,
      ONLY_EMAIL
    ) { notificationData ->
      // snapshot the issue as seen by the reporter
      val issueSnapshot = try {
        // The reporter is the principal only while the snapshot is built. The finally block unsets
        // it even if the snapshot throws, so later code does not run as the reporter.
        principalManager.setTemporaryServerPrincipal(reporter)
        IssueEntitySnapshotAdapter(issue)
      } finally {
        principalManager.unsetTemporaryServerPrincipal()
      }

      notificationData[issueNotificationProperty] = issueSnapshot
      notificationData[emailConfirmationLinkNotificationProperty] = createLandingUrl(reporter, issue)
      notificationData[recipientNotificationProperty] = reporter.entity
      notificationData[subjectNotificationProperty] = threadSubject
      // True when the issue has a helpdesk email channel.
      notificationData[commentFromReplyNotificationProperty] = helpdeskEmailChannel.hasEmailChannel(issue)
    }
  }

  /**
   * Returns an empty list when the reason carries no HelpdeskReason. Otherwise it sends the
   * comment to the reporter and the reason's cc reporters in the issue's email thread.
   */
  fun createHelpdeskCommentNotificationPersistJobs(reporter: XdUser, reason: NotificationReason): List<NotificationPersistJob> {
    return ((reason.helpdeskReason as? HelpdeskReason) ?: return emptyList()).let { helpdeskReason ->
      val comment = helpdeskReason.comment

      val issue = comment.issue

      val headers = mutableMapOf<String, String>()

      threadingEmailController.includeInEmailThread(issue, headers)

      notificationPersistService.createCommonCaseNotificationPersistJobs(
        helpdeskCommentForReporterNotificationCase,
        null,
        reporter,
        helpdeskReason.ccReporters,
        helpdeskReason.ccOnly == true,
        issue,
        headers,
        ONLY_EMAIL
      ) { notificationData ->
        // snapshot the issue as seen by the reporter
        val issueSnapshot = try {
          principalManager.setTemporaryServerPrincipal(reporter)
          IssueEntitySnapshotAdapter(issue)
        } finally {
          principalManager.unsetTemporaryServerPrincipal()
        }

        notificationData[issueNotificationProperty] = issueSnapshot
        notificationData[commentNotificationProperty] = comment.entity
        notificationData[recipientNotificationProperty] = reporter.entity
        // Null when the issue has no channel.
        notificationData[channelNotificationProperty] = issue.channel?.type
        notificationData[commentFromReplyNotificationProperty] = helpdeskEmailChannel.hasEmailChannel(issue)
        notificationData[reasonNotificationProperty] = reason
      }
    }
  }

  /**
   * Users who are not reporters get the plain issue URL. Reporters get a landing link whose sign
   * parameter comes from entitySigningService. The signature is bound to this reporter and issue
   * with the notifications duration, giving base/landing?target=reporterLanding&sign=<signature>.
   */
  fun createLandingUrl(reporter: XdUser, issue: XdIssue): String {
    if (reporter.type != XdUserType.REPORTER) {
      return issue.getUrl()
    }

    val signature = entitySigningService.newSign(reporter, issue, SignatureDuration.NOTIFICATIONS)

    return UriBuilder.fromUri(xdNotificationsConfig.baseUrl).path("landing")
      .queryParam("target", "reporterLanding")
      .queryParam("sign", signature)
      .build()
      .toString()
  }

  override fun createHubAuthUrl(reporter: XdUser, issue: XdIssue): String {
    val serviceId = ringConfig.youTrackServiceId
    // Throws NotFoundException when the reporter has no hub id, since the restore token and the
    // userId parameter both need it.
    val userId = reporter.ringId ?: throw NotFoundException("User not found by ringId")
    val hubBaseUrl = ringUrls.hubUrl

    val issueUrl = UriBuilder.fromUri(xdNotificationsConfig.baseUrl)
      .path("issue")
      .path(issue.idReadable)
      .build().toString()

    // The bypass restore token is bound to the issue URL, base/issue/<idReadable>.
    // build(authToken) fills the {token} template, giving
    // hub/api/rest/oauth2/interactive/invite/<token>?userId=<id>&client_id=<serviceId>.
    val authToken = ringApi.userDAO.createBypassRestoreTokenForUser(userId, issueUrl).token
    return UriBuilder.fromUri(hubBaseUrl)
      .path("api").path("rest").path("oauth2").path("interactive").path("invite").path("{token}")
      .queryParam("userId", userId)
      .queryParam("client_id", serviceId)
      .build(authToken)
      .toString()
  }

  /**
   * Collects other users with the same email whose email is verified. A merge happens only if the
   * reporter is unverified, is of type REPORTER, and at least one such user exists. In every other
   * case the reporter is returned unchanged.
   */
  override fun onReporterEmailVerified(reporter: XdUser): XdUser {
    val emailVerifiedClones = XdUser.all()
      .filter { it.email eq reporter.email and (it.isEmailVerified eq true) }
      .toList()
      // skip the reporter itself
      .filter { it != reporter }

    return if (!reporter.isEmailVerified && emailVerifiedClones.isNotEmpty() && reporter.type == XdUserType.REPORTER) {
      // The log shows only the first four characters of the email.
      logger.info("Merging reporters with email (${reporter.email?.take(4)}**)")

      val mergeTarget = findBestMatchingClone(emailVerifiedClones)

      mergeReporter(reporter, mergeTarget)
    } else {
      reporter
    }
  }

  /**
   * Merges the two hub accounts using the target's login, full name, email and banned flag. Local
   * merge handlers then move data from the reporter to the target. The target is returned.
   */
  fun mergeReporter(reporter: XdUser, mergeTarget: XdUser): XdUser {
    // merge back in hub
    val reporterRingId = reporter.ringId
    val hubClones = listOf(
      UserJSON().apply { id = reporterRingId },
      UserJSON().apply { id = mergeTarget.ringId }
    )
    // The reporter's hub detail ids are read before the merge and deleted after it. An unknown hub
    // user yields an empty list.
    val reporterUserDetails = ringApi.userDAO.get(reporterRingId)?.details?.map { it.id } ?: emptyList()
    val mergeResult = ringApi.userDAO.merge(
      hubClones,
      mergeTarget.login,
      mergeTarget.fullName,
      mergeTarget.email,
      mergeTarget.banned,
      null
    )
    userMergeHandlers.merge(reporter, mergeTarget)

    // align the hub user type with the merge target's type
    if (mergeResult.userType?.id != mergeTarget.type.name) {
      ringApi.userDAO.update(mergeResult.id, UserJSON().apply {
        userType = UserTypeJSON().apply {
          id = mergeTarget.type.name
        }
      })
    }
    reporterUserDetails.forEach {
      ringApi.userDetailsDAO.delete(it)
    }
    return mergeTarget
  }

  /**
   * Orders clones by number of reported issues, most first, and breaks ties by earlier
   * registration. For example, A with 3 issues and B with 5 puts B first; with 4 each, the one
   * registered earlier wins. Counts are queried on every comparison. The list must be non-empty
   * because first() throws otherwise, and the only caller checks this.
   */
  private fun findBestMatchingClone(clones: List<XdUser>): XdUser =
    clones.sortedWith(Comparator { a, b ->
      val aIssues = XdIssue.all().filter { it.reporter eq a }.size()
      val bIssues = XdIssue.all().filter { it.reporter eq b }.size()

      if (aIssues == bIssues) {
        a.registered.compareTo(b.registered)
      } else {
        -aIssues.compareTo(bIssues)
      }
    }).first()

  /**
   * Tries the base first, then appends 1, 2 and so on until no user has the login. For example,
   * "bob" leads to "bob1" and then "bob2".
   */
  private fun findUniqueUserLogin(loginBase: String): String {
    var uniqueLogin = loginBase
    var count = 0
    while (XdUser.findUser(uniqueLogin) != null) {
      count++
      uniqueLogin = loginBase + count
    }
    return uniqueLogin
  }
}
