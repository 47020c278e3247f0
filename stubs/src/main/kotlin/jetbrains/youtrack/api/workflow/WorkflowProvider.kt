// Stand-in of the host's workflow provider: attaches the workflow app of that name to a project, registering an empty one if none is installed.
package jetbrains.youtrack.api.workflow

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.attach
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Component

interface WorkflowProvider {
    fun attachWorkflow(name: String, project: XdProject)
}

/** Attaches the workflow app named `name`, or whose name ends with `-name`; a missing app is registered empty under `name`. */
@Component("workflowProvider")
class WorkflowProviderImpl : WorkflowProvider {
    override fun attachWorkflow(name: String, project: XdProject) {
        val plugin = XdPlugin.filter { it.name == name || it.name.endsWith("-$name") }.firstOrNull()
            ?: XdPlugin.new { this.name = name }
        plugin.attach(project)
    }
}
