// Stand-in of the host's upload settings (Java system properties) and its folder for large uploads.
package jetbrains.youtrack.misc

import jetbrains.charisma.persistent.xdApplicationMetaData
import org.springframework.stereotype.Component
import java.io.File

@Component("fileUploadParams")
class FileUploadParams {
    /** Parts larger than this many bytes are buffered in the temp folder rather than in memory. */
    val thresholdSize: Int
        get() = Integer.getInteger("upload.thresholdSize", 64 * 1024)

    val tempFolder: File
        get() = File(System.getProperty("upload.tempFolder") ?: File(System.getProperty("java.io.tmpdir"), "uploads").path)

    val maxFileUploadSize: Long
        get() = xdApplicationMetaData.maxUploadFileSize

    fun initTempFolder() {
        val folder = tempFolder
        if (!folder.isDirectory && !folder.mkdirs()) throw IllegalStateException("Can't create upload folder $folder")
    }
}
