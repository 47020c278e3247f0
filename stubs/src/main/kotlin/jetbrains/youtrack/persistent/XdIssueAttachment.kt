// Stand-in of the host's issue attachments: the uploaded file's name, type and bytes, children of their issue.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.fileupload.FileItem

class XdIssueAttachment(entity: Entity) : XdEntity(entity) {
    var issue: XdIssue by xdParent(XdIssue::attachments)
    var name: String by xdRequiredStringProp()
    var mimeType: String? by xdStringProp()
    var size: Long by xdLongProp()
    var content: ByteArray by XdProperty(false) { ByteArray(0) }

    companion object : XdNaturalEntityType<XdIssueAttachment>() {
        /** An attachment holding the uploaded file's bytes. */
        fun new(file: FileItem, init: XdIssueAttachment.() -> Unit): XdIssueAttachment = new {
            name = file.name ?: file.fieldName
            mimeType = file.contentType
            content = file.get()
            size = content.size.toLong()
            init()
        }
    }
}

val XdIssue.attachments: XdMutableQuery<XdIssueAttachment> by xdChildren0_N(XdIssueAttachment::issue)
