// Stand-in of the host's project cloning extension point: copies a plug-in's setup from one project to another.
package jetbrains.youtrack.project

import jetbrains.youtrack.core.persistent.issue.XdProject

interface ProjectCloneHandler {
    /** What must be done before the handler runs. */
    enum class Prerequisites { FLUSH }

    val prerequisites: Prerequisites
    fun clone(source: XdProject, target: XdProject)
}
