/*
 * Finds the feedback forms that depend on a given bundle so that bundle usage checks can report
 * them. getUsages selects custom-field feedback blocks whose project field is bound to the bundle,
 * reduces them to their parent forms and wraps each form as a usage record of the type named by
 * targetClass.
 */
package jetbrains.youtrack.helpdesk.plugin

import jetbrains.charisma.customfields.complex.common.BundleUsage
import jetbrains.charisma.customfields.complex.common.BundleUsagesAnalyzer
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.youtrack.helpdesk.gaprest.form.ClientFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.XdCustomFieldFeedbackBlock
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Service

@Service
open class FeedbackFormBundleUsageAnalyzer : BundleUsagesAnalyzer<ClientFeedbackForm, XdFeedbackForm> {

    override val targetClass: Class<ClientFeedbackForm> = ClientFeedbackForm::class.java

    override fun getUsages(bundle: XdBundle<*>): List<BundleUsage<ClientFeedbackForm, XdFeedbackForm>> {
        // mapDistinct lists a form once even when several of its blocks use the same bundle, and a
        // bundle with no matching blocks yields an empty list.
        return XdCustomFieldFeedbackBlock.query(XdCustomFieldFeedbackBlock::projectField.matches(
            XdBundleProjectCustomField::bundle eq bundle)).mapDistinct(XdCustomFieldFeedbackBlock::parent)
            .toList()
            .map { fieldForm -> ClientFeedbackFormBundleUsage(fieldForm) }
    }
}
