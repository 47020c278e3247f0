// Stand-in of the host's workflow provider: attaches an installed workflow app to a project by its name.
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

/** Finds the workflow app named `name`, or whose name ends with `-name`. */
@Component("workflowProvider")
class WorkflowProviderImpl : WorkflowProvider {
    override fun attachWorkflow(name: String, project: XdProject) {
        val plugin = XdPlugin.filter { it.name == name || it.name.endsWith("-$name") }.firstOrNull()
            ?: throw IllegalStateException("No workflow $name is installed")
        plugin.attach(project)
    }
}
