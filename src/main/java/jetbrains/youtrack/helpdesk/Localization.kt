/*
 * Gathers the helpdesk message keys in one singleton, each exposed as a property whose value a
 * delegate resolves from a fixed key string. The "helpdesk."-prefixed keys use the
 * localizeInServer delegates, while the notification, license and CC keys near the end use the
 * localize delegates; callers just read the properties.
 */
package jetbrains.youtrack.helpdesk

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1
import jetbrains.youtrack.api.l10n.localizeInServer0
import jetbrains.youtrack.api.l10n.localizeInServer1
import jetbrains.youtrack.core.l10n.LocalizationObject

object Localization : LocalizationMessagesContainer {
    /**
     * The saved-search names use the localizeInServer1 delegate, unlike the priority, state and
     * type labels below, which use localizeInServer0.
     */
    val newTicketsSearchName by localizeInServer1("helpdesk.new_tickets_name")
    val openTicketsSearchName by localizeInServer1("helpdesk.open_tickets_name")
    val myTicketsSearchName by localizeInServer1("helpdesk.my_tickets_name")
    val myUnresolvedTicketsName by localizeInServer1("helpdesk.my_unresolved_tickets_name")

    val high by localizeInServer0("helpdesk.high")
    val low by localizeInServer0("helpdesk.low")
    val urgent by localizeInServer0("helpdesk.urgent")
    val normal by localizeInServer0("helpdesk.normal")

    /**
     * Each state comes as a name and description pair whose keys share a prefix, for example
     * "helpdesk.new" and "helpdesk.new.description".
     */
    val new by localizeInServer0("helpdesk.new")
    val newDescription by localizeInServer0("helpdesk.new.description")

    val hold by localizeInServer0("helpdesk.hold")
    val holdDescription by localizeInServer0("helpdesk.hold.description")

    val pending by localizeInServer0("helpdesk.pending")
    val pendingDescription by localizeInServer0("helpdesk.pending.description")

    val solved by localizeInServer0("helpdesk.solved")
    val solvedDescription by localizeInServer0("helpdesk.solved.description")

    val question by localizeInServer0("helpdesk.type.question")
    val incident by localizeInServer0("helpdesk.type.incident")
    val problem by localizeInServer0("helpdesk.type.problem")
    val task by localizeInServer0("helpdesk.type.task")



    val defaultCommentSignature by localizeInServer0("helpdesk.agent.default_comment_signature")

    /**
     * Unlike its neighbours, this holds a LocalizationObject built by Kotlin's lazy on first read,
     * so every caller gets that same instance.
     */
    val captchaDeactivatedError by lazy { LocalizationObject("helpdesk.captcha_deactivated_error") }

    /**
     * These keys have no shared prefix and mixed capitalisation, so each must match its message
     * entry exactly as written.
     */
    val noFeedbackFormSetup by localize0("HelpdeskNotifications.test_data.there_is_no_form_set_up")
    val agentLicenseLimitExceeded by localize0("Agent-license.limit.exceeded")
    val notificationTestIssueHasNoComments by localize0("HelpdeskNotifications.test_issue_has_no_comments")
    val cannotAddMoreReportersToIssue by localize1("Helpdesk.cannot.add.more.reporters.to.ticket")
    val helpdeskNotificationsUser by localize0("Helpdesk.system.user")
    val helpdeskCCUsersReachedMax by localize1("Helpdesk.cc_users.reached.max.count")
    val ticketCCWatchFolderName by localize0("Helpdesk.cc.watch_folder_name")
    val ticketAssigneeWatchFolderName by localize0("Helpdesk.cc.assignee_folder_name")
}
