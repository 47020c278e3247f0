/*
 * Spring component that supplies visibility policies for projects whose helpdesk settings are
 * enabled. For such a project it builds a multiple-reporters policy. That policy uses the project
 * team as the visibility group and receives the helpdesk settings and the injected
 * private-agent-comment flag. Callers should check isApplicableTo first, because
 * getVisibilityPolicy throws for any other project. It also asks for visibility to be recomputed
 * whenever an issue moves between projects.
 */
package jetbrains.youtrack.helpdesk.visibility

import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicy
import jetbrains.youtrack.core.persistent.visibility.VisibilityPolicyProvider
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class HelpdeskVisibilityPolicyProvider : VisibilityPolicyProvider {

    @Autowired
    @Qualifier("privateAgentCommentByDefaultFeatureFlag")
    lateinit var privateAgentCommentByDefaultFeatureFlag: FeatureFlag


    override fun isApplicableTo(project: XdProject): Boolean {
        return project.helpDeskSettings.enabled
    }

    override fun getVisibilityPolicy(project: XdProject): VisibilityPolicy {
        val helpDeskSettings = project.helpDeskSettings
        if (!project.helpDeskSettings.enabled) {
            throw IllegalArgumentException("Not applicable to project ${project.shortName}")
        }
        return MultipleReportersHelpdeskVisibilityPolicy(project.team, helpDeskSettings, privateAgentCommentByDefaultFeatureFlag)
    }

    override fun shouldUpdateVisibilityOnProjectChange(oldProject: XdProject, newProject: XdProject, issue: XdIssue): Boolean {
        return true
    }
}
