/*
 * Registers the helpdesk projects folder for issue-folder mapping. It pairs the persistent entity
 * type XdHelpdeskProjectsFolder with the REST class HelpdeskProjectsFolder, so entities of that
 * type are presented as that class.
 */
package jetbrains.youtrack.helpdesk.gaprest.folder

import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.issueFolders.IssueFoldersMappingExtension
import jetbrains.youtrack.helpdesk.folder.XdHelpdeskProjectsFolder

import kotlinx.dnq.XdEntityType

import org.springframework.stereotype.Component

@Component
class HelpdeskFolderMappingExtension : IssueFoldersMappingExtension {
  override val entityType: XdEntityType<*> get() {
    return XdHelpdeskProjectsFolder
  }

  override val type: Class<out IssueFolder> get() {
    return HelpdeskProjectsFolder::class.java
  }
}
