/*
 * Exposes a helpdesk projects folder through REST. Its issues come from every project returned by
 * the folder entity's project query, without duplicates, converted to Issue and then filtered by
 * reportedIssuesChildFilter. Sorting is turned off for this folder. The issues link points to the
 * tickets path under the context path.
 */
package jetbrains.youtrack.helpdesk.gaprest.folder

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.reportedIssuesChildFilter
import jetbrains.charisma.persistent.sortOrder.EntityInDatabaseOrder
import jetbrains.charisma.persistent.sortOrder.IssueFolderDisabledSortOrder
import jetbrains.charisma.service.getLocationService
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.helpdesk.folder.XdHelpdeskProjectsFolder

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.flatMapDistinct

class HelpdeskProjectsFolder : IssueFolder() {

  override val xdEntity: XdHelpdeskProjectsFolder by entityDelegate()

  val issues by readOnlyDelegate {
    val query = xdEntity.queryProjects
    val source = query.flatMapDistinct(XdProject::issues).asIterable()
    // The wrapper maps each XdIssue to an Issue only when next() is called, so no full list of
    // converted issues is built up front.
    object : Iterable<Issue> {
      override fun iterator(): Iterator<Issue> {
        val itr = source.iterator();

        return object : Iterator<Issue> {
          override fun next(): Issue {
            val issue = itr.next()
            return issue.asIssue
          }

          override fun hasNext() = itr.hasNext()
        }
      }
    }
  }.filter(reportedIssuesChildFilter())

  fun getFqFolderId() = id

  /**
   * For example, a context path of /youtrack gives /youtrack/tickets.
   */
  fun getIssuesUrl() = getLocationService().contextPath + "/tickets"

  fun getQuery() = xdEntity.query

  /**
   * Ignores both folder and subQuery and always returns a disabled sort order.
   */
  override fun getOrder(folder: IssueFolder, subQuery: String?): EntityInDatabaseOrder<Issue, XdIssue> {
    return IssueFolderDisabledSortOrder()
  }
}
