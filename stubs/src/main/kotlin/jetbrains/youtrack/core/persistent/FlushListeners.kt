// Stand-in of the host's flush pipeline: beforeFlush, listeners before constraints, change handlers, then listeners after commit; the notification analyzer after the transaction.
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.api.workflow.configuration.ChangeHandlersFactory
import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.HandlerGroup
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.notifications.analyzer.IssueNotificationAnalyzer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.store.Changes
import kotlinx.dnq.store.FlushHandler
import kotlinx.dnq.store.MemEntity
import kotlinx.dnq.store.OldEntity
import kotlinx.dnq.store.Snapshot
import kotlinx.dnq.toXd
import org.springframework.context.ApplicationContext

class FlushListeners(private val context: ApplicationContext) : FlushHandler {
    private val listeners get() = context.getBeansOfType(SelfRegisteredXdListener::class.java).values
    private val factories get() = context.getBeansOfType(ChangeHandlersFactory::class.java).values

    @Suppress("UNCHECKED_CAST")
    private fun forEntity(xd: XdEntity) =
        listeners.filter { it.entityClass.isInstance(xd) } as List<SelfRegisteredXdListener<XdEntity>>

    private fun old(live: MemEntity, snapshot: Snapshot): XdEntity = OldEntity(live, snapshot).toXd()

    override fun beforeCommit(changes: Changes) {
        val created = changes.created.map { it.toXd<XdEntity>() }
        val updated = changes.updated.map { (e, s) -> old(e, s) to e.toXd<XdEntity>() }
        created.forEach { it.beforeFlush() }
        updated.forEach { it.second.beforeFlush() }
        created.forEach { xd -> forEntity(xd).forEach { it.addedSyncBeforeConstraints(xd) } }
        updated.forEach { (old, xd) -> forEntity(xd).forEach { it.updatedSyncBeforeConstraints(old, xd) } }
        changes.removed.forEach { (e, s) -> val xd = old(e, s); forEntity(xd).forEach { it.removedSyncBeforeConstraints(xd) } }
        runHandlers(created + updated.map { it.second } + changes.removed.map { it.first.toXd() })
    }

    private fun runHandlers(entities: List<XdEntity>) {
        val handlers = entities.flatMap { xd -> factories.flatMap { it.create(xd) } }
            .sortedWith(compareBy({ it.priority.group }, { it.priority.order }))
        for (group in HandlerGroup.values()) {
            var pending: List<EntityChangeHandler<*>> = handlers.filter { it.priority.group == group }
            var rounds = 0
            while (pending.isNotEmpty() && rounds++ < 10) {
                var changed = false
                val again = ArrayList<EntityChangeHandler<*>>()
                for (handler in pending) {
                    val result = handler.doInvoke()
                    changed = changed || result.changed
                    if (group == HandlerGroup.CYCLIC && result.policy == InvocationPolicy.CONDITIONAL) again.add(handler)
                }
                pending = if (changed) again else emptyList()
            }
        }
    }

    override fun afterCommit(changes: Changes) {
        changes.created.forEach { e -> val xd = e.toXd<XdEntity>(); forEntity(xd).forEach { it.addedSync(xd) } }
        changes.updated.forEach { (e, s) -> val xd = e.toXd<XdEntity>(); forEntity(xd).forEach { it.updatedSync(old(e, s), xd) } }
        changes.removed.forEach { (e, s) -> val xd = old(e, s); forEntity(xd).forEach { it.removedSync(xd) } }
    }

    override fun afterTransaction(committed: List<Changes>) =
        context.getBean(IssueNotificationAnalyzer::class.java).notifyCommitted(committed)
}
