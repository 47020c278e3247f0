/*
 * Helpers that prepare a user to act as a project's help desk agent. ensureAgentLicense promotes a
 * non-agent only when the logged-in user has the app-admin permission and agent seats remain. It
 * changes the type in Hub first and sets the local type only after that succeeds.
 * ensureIsInProjectTeam adds a missing user to the project team locally and through the Ring
 * importer.
 */
@file:JvmName("ProjectHelpDeskAgentsKt")

package jetbrains.youtrack.helpdesk.listeners

import java.util.Locale
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.persistent.licenseLimitationProvider
import jetbrains.charisma.persistent.security.ringApi
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.UserTypeJSON
import jetbrains.youtrack.api.l10n.getId0
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.exception.LocalizedLicenseExceededException
import jetbrains.youtrack.helpdesk.Localization
import jetbrains.youtrack.license.CharismaLicenseChecker
import jetbrains.youtrack.scripts.extensions.getRingId
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Does nothing for users who are already agents, so repeated calls make no further changes.
 */
fun XdUser.ensureAgentLicense() {
    if (this.type != XdUserType.AGENT) {
        if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
            throw ForbiddenException()
        }
        // Free seats are the licensed agent count minus the agents counted for the license check.
        // For example, 5 licensed and 5 counted leaves 0 and fails, while 5 and 4 leaves 1 and
        // proceeds.
        if (CharismaLicenseChecker.agentCount - licenseLimitationProvider.getUserCountForLicenseCheck(XdUserType.AGENT) <= 0) {
            throw LocalizedLicenseExceededException(Localization.getId0(Localization::agentLicenseLimitExceeded))
        }
        try {
            // The user type is changed in Hub first, which enforces the agent license limit
            val json = UserJSON()
            // The Hub update is addressed by ring id. Without one, the IllegalStateException is
            // not caught below and propagates as is.
            val ringId = getRingId() ?: throw IllegalStateException("No ring id found for user ${this.login}}")
            json.id = ringId
            json.userType = UserTypeJSON().apply {
                id = "AGENT"
                name = "AGENT"
            }
            ringApi.userDAO.update(ringId, json)
            // Set locally only after the Hub update returns without throwing.
            this.type = XdUserType.AGENT
        } catch (e: SecurityViolationException) {
            // Hub's own seat-limit code maps to the same localized exception as the local check;
            // any other security violation becomes a bad request.
            if ("license_users_number_exceeded" == e.code) {
                throw LocalizedLicenseExceededException(Localization.getId0(Localization::agentLicenseLimitExceeded))
            }
            throw BadRequestException("Cannot mark selected user as Agent")
        }
    }
}

fun XdUser.ensureIsInProjectTeam(project: XdProject) {
    // Skipped when the user is already in the team group, so the user is not added twice.
    if (!isInGroup(project.team)) {
        project.team.users.add(this)
        val simpleName = RingImporter::class.java.simpleName
        // The bean name is the class's simple name with its first letter lowercased, so
        // RingImporter becomes ringImporter.
        val ringImporter = ServiceLocator.getBean(simpleName.take(1).lowercase(Locale.ROOT) + simpleName.drop(1)) as RingImporter
        ringImporter.addToTeam(this, project)
    }
}
