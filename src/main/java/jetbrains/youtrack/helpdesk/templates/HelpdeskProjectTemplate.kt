/*
 * Spring service describing the helpdesk project template, recognised by the id "helpdesk", with a
 * localized name and description. Each request for a builder returns a new HelpdeskProjectBuilder
 * wired with the injected workflow provider. Visibility and creation both depend on the same
 * license check. When helpdesk is not licensed, the template is hidden and assertCanCreate throws
 * a localized bad-request error.
 */
package jetbrains.youtrack.helpdesk.templates

import jetbrains.charisma.Localization
import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.license.CharismaLicenseChecker

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("helpdeskProjectTemplate")
class HelpdeskProjectTemplate : ProjectTemplate {

    @Autowired
    lateinit var workflowProvider: WorkflowProvider

    override fun getProjectBuilder(): ProjectBuilder {
        // Creates a new builder on every call; workflowProvider must already be injected,
        // otherwise reading the lateinit property throws.
        return HelpdeskProjectBuilder(workflowProvider)
    }

    override fun matches(name: String): Boolean {
        return "helpdesk" == name
    }

    override fun getName(): String {
        return Localization.helpdeskProjectTemplateName()
    }

    override fun getTemplateId(): String {
        return "helpdesk"
    }

    override fun getDescription(): String {
        return Localization.helpdeskProjectTemplateDescription()
    }

    override fun getOrdinal(): Int {
        return 10
    }

    override fun getVisible(): Boolean {
        return CharismaLicenseChecker.helpdeskEnabled()
    }

    override fun assertCanCreate() {
        if (!CharismaLicenseChecker.helpdeskEnabled()) {
            throw LocalizedBadRequestException(
                "jetbrains.youtrack.helpdesk.error.invalid_license"
            )
        }
    }

}
