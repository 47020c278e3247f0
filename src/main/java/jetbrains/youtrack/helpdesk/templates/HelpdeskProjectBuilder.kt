/*
 * Builds a helpdesk project on top of the generic project builder. After the base project exists,
 * it turns on helpdesk settings, sets the project type, and creates assignee, priority, type and
 * state fields whose bundles are filled with localized values. The priority and type fields, when
 * they resolve to bundle fields, are fed into a feedback form as extra blocks. Every bundle value
 * goes through createLocalizedElement, which stores the default-locale name and may add a
 * server-locale name. Three named workflows are attached last, after the fields and the form
 * exist.
 */
package jetbrains.youtrack.helpdesk.templates

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.createBundle
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.customfields.predefined.issueState
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.persistent.project.ProjectBuilder
import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.youtrack.api.l10n.getId0
import jetbrains.youtrack.api.l10n.localizationService
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.helpdesk.Localization
import jetbrains.youtrack.helpdesk.persistent.XdCustomFieldFeedbackBlock
import jetbrains.youtrack.helpdesk.persistent.XdDescriptionFeedbackFormBlock
import jetbrains.youtrack.helpdesk.persistent.XdEmailFeedbackFormBlock
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.XdProjectHelpDeskSettings
import jetbrains.youtrack.helpdesk.persistent.XdSummaryFeedbackFormBlock
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings

import kotlin.reflect.KProperty0

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query

/**
 * Holds the workflow provider so that copies of this builder can attach the same workflows.
 */
class HelpdeskProjectBuilder(private val workflowProvider: WorkflowProvider) : ProjectBuilder() {

    /**
     * The copy gets the same provider first, then takes the rest of the builder state through
     * copyFrom.
     */
    override fun createCopy(): ProjectBuilder = HelpdeskProjectBuilder(workflowProvider).apply { copyFrom(this@HelpdeskProjectBuilder) }

    /**
     * super.buildProject runs first so that settings, fields and the form have a project to attach
     * to.
     */
    override fun buildProject(): XdProject = super.buildProject().apply {
        helpDeskSettings = XdProjectHelpDeskSettings.new {
            enabled = true
        }
        type = XdProjectType.HELPDESK

        issueAssignee.prototype.findOrCreateProjectCustomField(this)

        // The priority and type fields are kept because the form below links to them; either may
        // be null when the prototype does not give a bundle field.
        val priorityField = addPriorityField(this)
        val typeField = addTypeField(this)
        addStateField(this)

        // Block ordinals are fixed at 0 to 4. If priority is null, ordinal 3 is skipped rather
        // than renumbered, so the type block still gets 4.
        XdFeedbackForm.new {
            parent = helpDeskSettings
            title = "${this@apply.name} Feedback"
            blocks += XdEmailFeedbackFormBlock.new { ordinal = 0 }
            blocks += XdSummaryFeedbackFormBlock.new { ordinal = 1 }
            blocks += XdDescriptionFeedbackFormBlock.new { ordinal = 2 }
            if (priorityField != null) {
                blocks += XdCustomFieldFeedbackBlock.new {
                    ordinal = 3
                    projectField = priorityField
                }
            }
            if (typeField != null) {
                blocks += XdCustomFieldFeedbackBlock.new {
                    ordinal = 4
                    projectField = typeField
                    description = localizer.localizedMsg("helpdesk.type.description")
                }
            }

            confirmationText = localizer.localizedMsg("helpdesk.form.confirmation")

            // The form author is set only when the builder has a leader; otherwise it stays unset.
            this@HelpdeskProjectBuilder.leader?.let { author = it }
        }

        // Workflows are attached by name, one at a time, in this list order.
        listOf("duplicates", "helpdesk", "spam").forEach {
            workflowProvider.attachWorkflow(it, this)
        }
    }

    private fun addTypeField(project: XdProject): XdBundleProjectCustomField? {
        // A non-bundle field returns null here, so the form gets no type block.
        val field = issueType.prototype.findOrCreateProjectCustomField(project) as? XdBundleProjectCustomField ?: return null
        val bundle = createBundle(field, "$name types") as XdEnumFieldsBundle

        // Old defaults are cleared so that the question element from the new bundle becomes the
        // only default.
        field.defaultValues.clear()
        field.bundle = bundle

        val question = bundle.createLocalizedElement(Localization::question, null, 0)
        field.defaultValues += question

        bundle.createLocalizedElement(Localization::incident, null, 1)
        bundle.createLocalizedElement(Localization::problem, null, 2)
        bundle.createLocalizedElement(Localization::task, null, 3)
        return field
    }

    private fun addStateField(project: XdProject) {
        // The state field is set up only for the single-state field type; otherwise this builder
        // adds no state field.
        if (issueState.prototype.type != singleStateFieldType) return

        // This cast is unchecked, unlike the priority and type fields, so a non-bundle state field
        // throws here.
        val field = issueState.prototype.findOrCreateProjectCustomField(project) as XdBundleProjectCustomField
        val bundle = createBundle(field, "$name states") as XdStatesBundle

        field.defaultValues.clear()
        // New is ordinal 0 and the only default state.
        field.defaultValues += bundle.createLocalizedElement(Localization::new, Localization::newDescription, 0)

        // Open takes its ordinal from the enum constant, while Pending, Hold and Solved use the
        // fixed values 2, 3 and 4.
        IssueStateSuppliedField.States.OPEN.let { bundle.createLocalizedElement(it.localizationId, "helpdesk.open.description", it.ordinal) }
        bundle.createLocalizedElement(Localization::pending, Localization::pendingDescription, 2)
        bundle.createLocalizedElement(Localization::hold, Localization::holdDescription, 3)
        val solved = bundle.createLocalizedElement(Localization::solved, Localization::solvedDescription, 4)
        // Solved and Duplicate are the two states marked as resolved.
        solved.isResolved = true
        val duplicate = IssueStateSuppliedField.States.DUPLICATE.let { bundle.createLocalizedElement(it.localizationId, null, it.ordinal) }
        duplicate.isResolved = true
    }

    private fun addPriorityField(project: XdProject): XdBundleProjectCustomField? {
        val field = issuePriority.prototype.findOrCreateProjectCustomField(project) as? XdBundleProjectCustomField
        if (field != null) {
            // Normal becomes the single default only after it exists in the bundle; Low is added
            // after that.
            val bundle = createBundle(field, "$name priorities") as XdEnumFieldsBundle
            bundle.createLocalizedElement(Localization::urgent, null, 0)
            bundle.createLocalizedElement(Localization::high, null, 1)
            val normal = bundle.createLocalizedElement(Localization::normal, null, 2)
            field.defaultValues.clear()
            field.defaultValues += normal
            bundle.createLocalizedElement(Localization::low, null, 3)
        }
        return field
    }

    /**
     * Turns Localization property references into message ids with getId0, then delegates to the
     * string-id overload.
     */
    private fun <T : XdLocalizableField> XdFieldBundle<T>.createLocalizedElement(name: KProperty0<() -> String>, description: KProperty0<() -> String>? = null, ordinal: Int?): T = createLocalizedElement(
            Localization.getId0(name),
            description?.let { Localization.getId0(it) },
            ordinal
    )

    /**
     * The stored name is always the default-locale message. The server-locale name and description
     * are added on top of it.
     */
    private fun <T : XdLocalizableField> XdFieldBundle<T>.createLocalizedElement(nameId: String, descriptionId: String? = null, ordinal: Int?): T =
            createElement(localizer.getMsgInLocale(nameId, ILocalizer.DEFAULT_LOCALE)).also { element ->
                val localizedName = localizer.localizedMsgInServerLocale(nameId)
                // The server-locale name is kept only if no element of the bundle uses it yet
                if (!localizationService.isDefaultLocale && findElement(localizedName) == null) {
                    // This second check also covers the localized names of existing children. For
                    // example, if the server locale gives a label that another child already uses
                    // as its name or localized name, the new element keeps only its default-locale
                    // name.
                    if (children.query(XdLocalizableField::localizedName eq localizedName).isEmpty) {
                        element.localizedName = localizedName
                    }
                }
                // A null ordinal leaves the value that createElement assigned.
                if (ordinal != null) {
                    element.ordinal = ordinal
                }
                if (descriptionId != null) {
                    element.description = localizer.localizedMsgInServerLocale(descriptionId)
                }
            }

    /**
     * The predicate accepts a candidate only when no bundle of any kind has that name, so "X
     * types" becomes a different name if a bundle with that name already exists.
     */
    private fun createBundle(bundleField: XdBundleProjectCustomField, base: String): XdFieldBundle<*> =
            bundleField.createBundle(UniqueNameUtil.generateUniqueName(base) { name -> XdBundle.query(XdBundle<*>::name eq name).isEmpty })

}
