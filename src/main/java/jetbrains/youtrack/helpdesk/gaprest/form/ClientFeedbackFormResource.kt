/*
 * Handles a public feedback form: a multipart POST whose JSON part creates an issue, and whose
 * later file parts become attachments on that issue within a shared size budget. A second JSON
 * endpoint looks up entities whose text is similar to a draft summary and description. During a
 * submission, the local issue and remainingSize carry state from one multipart part to the next.
 * Parts are read in stream order, so the form part has to arrive before the files. Any file part
 * that comes before it is skipped.
 */
package jetbrains.youtrack.helpdesk.gaprest.form

import java.io.IOException

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.InternalServerErrorException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.ProcessingException
import javax.ws.rs.Produces
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedHashMap

import jetbrains.charisma.persistent.AttachmentsServletFileUpload
import jetbrains.charisma.persistent.getFileItem
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.service.userService
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import jetbrains.youtrack.api.ring.reCaptcha
import jetbrains.youtrack.article.gaprest.similar.TextBasedSimilarEntitiesProvider
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.filters.CustomAuth
import jetbrains.youtrack.gaprest.filters.ReadonlyTransactional
import jetbrains.youtrack.helpdesk.Localization
import jetbrains.youtrack.helpdesk.persistent.XdAttachmentsFeedbackBlock
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.XdSimilarEntitiesFeedbackFormBlock
import jetbrains.youtrack.misc.FileUploadParams
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.isEmpty

import mu.KLogging

import org.apache.commons.fileupload.FileItemHeaders
import org.apache.commons.fileupload.FileItemIterator
import org.apache.commons.fileupload.FileItemStream
import org.apache.commons.fileupload.FileUploadBase
import org.apache.commons.fileupload.FileUploadException
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.glassfish.jersey.media.multipart.internal.LocalizationMessages
import org.glassfish.jersey.message.MessageBodyWorkers

/**
 * Wraps the form entity as a read-only ClientFeedbackForm, which the methods below reach through
 * value.
 */
class ClientFeedbackFormResource(val form: XdFeedbackForm) : ReadOnlyEntityWithSubResources<ClientFeedbackForm>(XodusDatabase.wrap(ClientFeedbackForm::class.java, form.entity)) {
    private val jsonMediaType: MediaType = MediaType.APPLICATION_JSON_TYPE
    internal val annotations = arrayOf<Annotation>()

    /**
     * Looked up from the service locator on every access, not cached in the resource.
     */
    val params: FileUploadParams
        get() = ServiceLocator.getBean("fileUploadParams") as FileUploadParams

    /**
     * Rejects a form that asks for a captcha when reCaptcha is not configured, by throwing
     * IllegalStateException with a localized message.
     */
    fun assertCaptchaIsValid() {
        if (value.xdEntity.useCaptcha && !reCaptcha.isCaptchaSetUp()) {
            throw IllegalStateException(Localization.captchaDeactivatedError.localizedMessage)
        }
    }

    @POST
    @Path("submit")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @CustomAuth
    fun postAttachment(@Context request: HttpServletRequest,
                       @Context messageBodyWorkers: MessageBodyWorkers): OnlineFormCreatedIssue {
        // Access and captcha configuration are checked before any part of the request body is
        // read.
        value.assertUpdateAccess()
        assertCaptchaIsValid()

        // The temp folder must exist before the factory is built, because items larger than
        // thresholdSize are buffered there on disk.
        params.initTempFolder()
        val factory = DiskFileItemFactory(params.thresholdSize, params.tempFolder)
        var jsonHeaders: FileItemHeaders? = null

        // The callback stores the headers it is given in jsonHeaders, and getClientForm later
        // forwards them to the JSON reader.
        val upload: AttachmentsServletFileUpload = AttachmentsServletFileUpload(factory) { jsonHeaders = it }
        var issue: XdIssue? = null
        var notificationSent = false

        // Only the first attachments block counts; its absence leaves remainingSize null.
        val attachmentsFeedbackBlock = value.xdEntity.blocks
                .asSequence()
                .filterIsInstance<XdAttachmentsFeedbackBlock>()
                .firstOrNull()

        // A block size of 0 falls back to the application-wide upload limit
        var remainingSize = attachmentsFeedbackBlock?.maxSize
        // For example, a block with maxSize 0 uses xdApplicationMetaData.maxUploadFileSize as the
        // total budget.
        if (remainingSize == 0L) {
            remainingSize = xdApplicationMetaData.maxUploadFileSize
        }

        try {
            // The JSON part named feedbackForm creates the issue. Every other part is a file that
            // is attached only once an issue exists.
            upload.getItemIterator(request).forEach { stream ->
                when (stream.fieldName) {
                    "feedbackForm" -> with(getClientForm(jsonHeaders, messageBodyWorkers, stream).assertCaptchaToken(form)) {
                        val createdIssue = createIssue(value.xdEntity)
                        issue = createdIssue.first
                        notificationSent = createdIssue.second
                    }
                    else -> {
                        issue?.let { createdIssue ->
                            val availableSize = remainingSize ?: throw ForbiddenException("Attachments not allowed")
                            // Each file is capped at the smaller of the remaining budget and the
                            // global per-file limit. For example, with 10 MB left and a 5 MB limit
                            // the cap is 5 MB; a 3 MB file then leaves 7 MB.
                            remainingSize = availableSize - upload.newAttachment(createdIssue, stream, minOf(availableSize, params.maxFileUploadSize)).size
                        }
                    }
                }
            }
        } catch (e: FileUploadBase.FileSizeLimitExceededException) {
            // This handler must come before the general FileUploadException one, since it is a
            // subclass. Its position gives the client a localized message with the permitted size.
            throw LocalizedBadRequestException("Attachment.max_file_size_error", e.permittedSize)
        } catch (e: FileUploadException) {
            throw BadRequestException(e.message)
        } catch (e: FileUploadBase.FileUploadIOException) {
            logger.error(e) { "Error while uploading file" }
            throw InternalServerErrorException(e.message)
        }

        // The response wraps the created issue and adds whether a notification was sent while the
        // issue was being created.
        return XodusDatabase.wrap(OnlineFormCreatedIssue::class.java, issue!!.entity).apply {
            this.notificationSent = notificationSent
        }
    }

    @POST
    @ReadonlyTransactional
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @CustomAuth
    @Path("similar")
    fun findSimilar(@Suspended response: AsyncResponse, entity: ClientFeedbackForm) {
        // Anonymous callers are treated as the guest user. Banned users, and forms without a
        // similar-entities block, are refused.
        val currentUser = loggedInUserOrNull ?: userService.guest
        if (currentUser.banned || value.xdEntity.blocks.filterIsInstance(XdSimilarEntitiesFeedbackFormBlock).isEmpty()) {
            throw ForbiddenException("Can't search for similar issues")
        }
        // Fields the client did not send are searched as empty strings.
        val summary = if (entity.provides(ClientFeedbackForm::summary)) entity.summary else ""
        val description = if (entity.provides(ClientFeedbackForm::description)) entity.description ?: "" else ""

        // The provider writes its result to the suspended AsyncResponse, not as a return value.
        TextBasedSimilarEntitiesProvider(summary, description, currentUser).writeSimilarEntities(response)
    }

    /**
     * Returns the receiver unchanged so it can be chained. The token is validated only when the
     * form uses a captcha.
     */
    fun ClientFeedbackForm.assertCaptchaToken(form: XdFeedbackForm) = also {
        if (form.useCaptcha) {
            reCaptcha.validate(captchaToken)
        }
    }

    /**
     * Runs as the issue's reporter so that the attachment is created under that principal. The
     * finally block clears the temporary principal even if reading or saving fails.
     */
    fun ServletFileUpload.newAttachment(issue: XdIssue, stream: FileItemStream, remainingSize: Long): XdIssueAttachment {
        val user = issue.reporter
        try {
            principalManager.setTemporaryServerPrincipal(user)
            val fileItem = getFileItem(this, stream, remainingSize)
            val attach: XdIssueAttachment = XdIssueAttachment.new(fileItem) {
                this.issue = issue
                // Parts without a file name are named after their form field.
                name = stream.name ?: stream.fieldName
                issue.attachments.add(this@new)
            }
            // The flush runs while the reporter principal is still set, before the finally block
            // clears it.
            flush()
            return attach
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * Deserializes the form part with the JSON reader that Jersey has registered. It throws
     * IllegalArgumentException if no such reader exists.
     */
    private fun getClientForm(jsonHeaders: FileItemHeaders?, messageBodyWorkers: MessageBodyWorkers, stream: FileItemStream): ClientFeedbackForm {
        @Suppress("UNCHECKED_CAST") val messageBodyReader = messageBodyWorkers.getMessageBodyReader<ClientFeedbackForm>(
                ClientFeedbackForm::class.java,
                ClientFeedbackForm::class.java,
                annotations,
                jsonMediaType
        ) ?: throw IllegalArgumentException(LocalizationMessages.NO_AVAILABLE_MBR(ClientFeedbackForm::class.java, jsonMediaType))
        try {
            val headersMultiMap = MultivaluedHashMap<String, String>()
            jsonHeaders?.let { jsonH ->
                jsonH.headerNames?.forEach {
                    // putSingle keeps one value per header name, namely the one that getHeader
                    // returns.
                    headersMultiMap.putSingle(it, jsonH.getHeader(it))
                }
            }
            return messageBodyReader.readFrom(
                    ClientFeedbackForm::class.java,
                    ClientFeedbackForm::class.java,
                    annotations,
                    jsonMediaType,
                    headersMultiMap,
                    stream.openStream())
        } catch (ioe: IOException) {
            // I/O failures while reading the part are wrapped in Jersey's ProcessingException.
            throw ProcessingException(LocalizationMessages.ERROR_READING_ENTITY(String::class.java), ioe)
        }
    }

    /**
     * Drains a FileItemIterator, which is not Iterable. Upload exceptions thrown by hasNext or
     * next propagate to the caller's catch blocks.
     */
    internal inline fun FileItemIterator.forEach(operation: (FileItemStream) -> Unit) = run {
        while (hasNext()) {
            operation(next())
        }
    }

    /**
     * Supplies the logger used for upload I/O errors.
     */
    companion object : KLogging()
}
