// Stand-in of the host's mark of event categories whose events change issues.
package jetbrains.youtrack.event.category.issue

interface IssueCategoryMixin
