/*
 * Creates ticket subscriptions for every non-REPORTER user who owns no watch rule in the ticket CC
 * or assignee folder. Users are processed in batches of 1000 with progress logging, and the
 * refactoring is marked applied only after all batches finish.
 */
package jetbrains.youtrack.helpdesk.refactoring

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.helpdesk.notifications.analysis.createTicketSubscriptions
import jetbrains.youtrack.helpdesk.persistent.XdTicketAssigneeFolder
import jetbrains.youtrack.helpdesk.persistent.XdTicketCcFolder
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInTransactionalBatches
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.toSet

class RefactoringCreateActorSubscriptions : XdRefactoring() {
    override fun apply() {
        // Actors are loaded into a list inside a transaction so they can be filtered and batched
        // outside it.
        val actors = transactional {
            XdUser.query(XdUser::type ne XdUserType.REPORTER).toList()
        }
        // Owners from both folders are merged into a set, and a user with a rule in either folder
        // is skipped.
        val usersWithRules = transactional {
            (XdTicketCcFolder.get().watchRules.mapDistinct { it.owner } +
                    XdTicketAssigneeFolder.get().watchRules.mapDistinct { it.owner }).toSet()
        }

        processInTransactionalBatches(actors.filterNot { usersWithRules.contains(it) }, 1000, logProgress = { processed ->
            logger.info { "[${this::class.simpleName}] processed $processed/${actors.size} non-reporter users" }
        }) {
            createTicketSubscriptions(it)
        }
        transactional { markApplied() }
    }

    override fun requireTnx() = false
}
