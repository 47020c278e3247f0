// Stand-in of the host's attachment upload: multipart parts reported with their headers, files read under a size limit.
package jetbrains.charisma.persistent

import org.apache.commons.fileupload.FileItem
import org.apache.commons.fileupload.FileItemFactory
import org.apache.commons.fileupload.FileItemHeaders
import org.apache.commons.fileupload.FileItemIterator
import org.apache.commons.fileupload.FileItemStream
import org.apache.commons.fileupload.FileUploadBase
import org.apache.commons.fileupload.servlet.ServletFileUpload
import javax.servlet.http.HttpServletRequest

/** Tells the callback the headers of each part as the iteration reaches it. */
class AttachmentsServletFileUpload(
    factory: FileItemFactory,
    private val onHeaders: (FileItemHeaders?) -> Unit
) : ServletFileUpload(factory) {
    override fun getItemIterator(request: HttpServletRequest): FileItemIterator {
        val items = super.getItemIterator(request)
        return object : FileItemIterator {
            override fun hasNext() = items.hasNext()
            override fun next(): FileItemStream = items.next().also { onHeaders(it.headers) }
        }
    }
}

/** Copies the part into a file item of the upload's factory; more than maxSize bytes fail. */
fun getFileItem(upload: ServletFileUpload, stream: FileItemStream, maxSize: Long): FileItem {
    val item = upload.fileItemFactory.createItem(stream.fieldName, stream.contentType, stream.isFormField, stream.name)
    item.headers = stream.headers
    var total = 0L
    stream.openStream().use { input ->
        item.outputStream.use { output ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                total += n
                if (total > maxSize) {
                    throw FileUploadBase.FileSizeLimitExceededException(
                        "The file ${stream.name} exceeds its maximum permitted size of $maxSize bytes", total, maxSize
                    ).apply { fileName = stream.name; fieldName = stream.fieldName }
                }
                output.write(buffer, 0, n)
            }
        }
    }
    return item
}
