package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssuePluginExtension
import jetbrains.youtrack.gaprest.db.XodusDatabase

import org.springframework.stereotype.Service

@Service
class IssueHelpdeskPluginExtension : IssuePluginExtension {
    override val name: String = "helpdesk"
    /**
     * Wraps the issue's own stored entity, so plugin and issue share one record.
     */
    override operator fun get(resource: Issue): IssueHelpdeskPlugin = XodusDatabase.wrap(IssueHelpdeskPlugin::class.java, resource.xdEntity.entity)
}
