/*
 * Fills in ticket related users for helpdesk tickets as a recursive background job, one batch per
 * doAction call. Each call selects non-draft issues in HELPDESK projects whose ticketRelatedUsers
 * is empty and takes up to batchSize of them. It runs calculateRelatedUsers on each inside a
 * single transaction, with the rule engine and issue event listener turned off, and then advances
 * the cursor by the number handled.
 */
package jetbrains.youtrack.helpdesk.refactoring

import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.events.eventIssueListenerDisabled
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.helpdesk.persistent.calculateRelatedUsers
import jetbrains.youtrack.helpdesk.persistent.ticketRelatedUsers
import jetbrains.youtrack.refactoring.UserJobRecursiveRefactoring
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import mu.KLogging

class CalculateTicketRelatedUsersForHelpdesk : UserJobRecursiveRefactoring() {

    companion object : KLogging()

    /**
     * doAction opens its own transaction through transactional, so it does not need one from its
     * caller.
     */
    override fun requireTnx() = false
    override val defaultBatchSize: Long = 5000
    /**
     * Evaluates to 300000, and the recursive delay below to 120000.
     */
    override val defaultInitialDelay: Long = 1000 * 60 * 5
    override val defaultRecursiveDelay: Long = 1000 * 60 * 2
    override val keyNameInitialDelay = "jetbrains.youtrack.helpdesk.refactoring.CalculateTicketRelatedUsersForHelpdesk.initialDelay"
    override val keyNameRecursiveDelay = "jetbrains.youtrack.helpdesk.refactoring.CalculateTicketRelatedUsersForHelpdesk.recursiveDelay"
    override val keyNameBatchSize = "jetbrains.youtrack.helpdesk.refactoring.CalculateTicketRelatedUsersForHelpdesk.batchInterval"


    /**
     * The cursor is only a running count used for logging and the return value, never a query
     * offset, so it starts at zero.
     */
    override fun initCursor(): Long {
        return 0
    }

    override fun doAction(cursor: Long, batchSize: Long): Long {
        // Counts the tickets handled in this call; it stays 0 when no ticket matches.
        var processed = 0L

        runWith(ruleEngineDisabled, eventIssueListenerDisabled) {
            transactional {
                val issues = XdIssue.filter {
                    (it.project.type eq XdProjectType.HELPDESK) and (it.draftOwner eq null) and
                            (it.ticketRelatedUsers.isEmpty())
                }
                logger.info("De-normalizing ticket related users $cursor -> ${cursor + batchSize}")
                // Handled tickets leave the query, so each batch is taken from its start; the
                // batch size is narrowed to Int for take.
                val batch = issues.take(batchSize.toInt())
                batch.toList().forEach { ticket ->
                    ticket.calculateRelatedUsers()
                    processed++
                }
            }
        }

        // For example, cursor 5000 with 3000 tickets handled returns 8000, so the cursor totals
        // the tickets processed across all runs.
        return cursor + processed
    }

}
