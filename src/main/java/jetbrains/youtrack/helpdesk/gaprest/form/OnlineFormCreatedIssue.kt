/*
 * Issue entity extended with a notificationSent boolean, kept through a metadata delegate.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.delegate

class OnlineFormCreatedIssue : Issue() {
    var notificationSent by delegate<OnlineFormCreatedIssue, Boolean>()
}
