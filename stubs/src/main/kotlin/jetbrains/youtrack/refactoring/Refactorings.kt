// Stand-in of the host's data refactorings: each runs once at the start and is remembered in the store as applied.
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredStringProp
import mu.KLogging
import java.util.Timer
import kotlin.concurrent.schedule

class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>()

    var name by xdRequiredStringProp()
}

abstract class XdRefactoring {
    abstract fun apply()

    /** Whether the start runs apply() inside a transaction. */
    open fun requireTnx(): Boolean = true

    val isApplied: Boolean
        get() = transactional { XdAppliedRefactoring.query(XdAppliedRefactoring::name eq javaClass.name).isNotEmpty }

    fun markApplied() {
        XdAppliedRefactoring.new { name = this@XdRefactoring.javaClass.name }
    }

    companion object : KLogging()
}

/** A refactoring run as a background job in batches: a first delay, then one batch per delay until a batch does nothing. */
abstract class UserJobRecursiveRefactoring : XdRefactoring() {
    abstract val defaultBatchSize: Long
    abstract val defaultInitialDelay: Long
    abstract val defaultRecursiveDelay: Long
    abstract val keyNameInitialDelay: String
    abstract val keyNameRecursiveDelay: String
    abstract val keyNameBatchSize: String

    abstract fun initCursor(): Long

    /** Handles one batch from the cursor and answers the cursor after it. */
    abstract fun doAction(cursor: Long, batchSize: Long): Long

    override fun apply() {
        val batchSize = java.lang.Long.getLong(keyNameBatchSize, defaultBatchSize)
        val recursiveDelay = java.lang.Long.getLong(keyNameRecursiveDelay, defaultRecursiveDelay)
        val timer = Timer(javaClass.simpleName, true)
        var cursor = initCursor()
        fun step() {
            val next = try {
                doAction(cursor, batchSize)
            } catch (e: Exception) {
                timer.cancel()
                return logger.error(e) { "${javaClass.simpleName} stopped at $cursor" }
            }
            if (next == cursor) {
                timer.cancel()
                transactional { markApplied() }
            } else {
                cursor = next
                timer.schedule(recursiveDelay) { step() }
            }
        }
        timer.schedule(java.lang.Long.getLong(keyNameInitialDelay, defaultInitialDelay)) { step() }
    }
}

/** Runs the action on the items in batches, each batch in its own transaction. */
fun <T> processInTransactionalBatches(items: List<T>, batchSize: Int, logProgress: (Int) -> Unit = {}, action: (T) -> Unit) {
    var processed = 0
    for (batch in items.chunked(batchSize)) {
        transactional { batch.forEach(action) }
        processed += batch.size
        logProgress(processed)
    }
}

/** The refactorings a plug-in brings; the start applies those not yet applied, once. */
open class RefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()

    fun applyAll() {
        for (refactoring in refactorings) {
            if (refactoring.isApplied) continue
            if (refactoring.requireTnx()) transactional { refactoring.apply() } else refactoring.apply()
        }
    }
}
