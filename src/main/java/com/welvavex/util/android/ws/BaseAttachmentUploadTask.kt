package com.welvavex.util.android.ws

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.util.Tuple
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ui.UiMessage
import java.net.URI
import java.util.Date
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.http.MediaType
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.http.converter.ResourceHttpMessageConverter
import org.springframework.web.client.RestClientException
import org.springframework.web.client.RestTemplate

/**
 * Abstract implementation of attachment upload on the new API using S3 + REST apis:
 * deletes remote attachments, uploads pending files to S3 and notifies unity
 * of files that have been uploaded.
 */
abstract class BaseAttachmentUploadTask(name: String, private val remoteAttachmentIdsToDelete: Map<Long, List<AttachmentData>>) : Task<SimpleTaskResult?>(name, State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore() as TaskResultStore<SimpleTaskResult?>) {
    /**
     * Runs three phases in order: remote deletes, pending uploads, then notifying unity of files
     * uploaded earlier. The result keeps the first error met, and later errors never replace it.
     * The returned result is always rebuilt with an end time and a packed UiMessage.
     */
    override fun runTask(): SimpleTaskResult? {
        var result = SimpleTaskResult.SUCCESS
        var successfulDeletes = 0
        var totalAttemptedDeletes = 0

        // handle deletes first
        for ((formInternalId: Long, attachmentsToDelete: List<AttachmentData>) in remoteAttachmentIdsToDelete) {
            // Counted before the cancel check, so forms skipped after a cancel still add to the
            // attempted total in the log.
            totalAttemptedDeletes += attachmentsToDelete.size
            // Cancellation is checked once per form, so a form already started finishes all of its
            // deletes.
            if (!isCancelled) {
                for (attachmentToDelete: AttachmentData in attachmentsToDelete) {
                    LogUtils.i("Deleting attachment with new API for form internal id: " + formInternalId + " attachment " + attachmentToDelete)
                    val deleteResult = deleteAttachment(attachmentToDelete)
                    if (deleteResult.isError) {
                        // track the error in the overall result
                        if (!result.isError) {
                            // Only the first error is kept, so the final status reflects the
                            // earliest failure.
                            result = deleteResult
                        }
                    } else {
                        successfulDeletes++
                    }
                } // for
            } // if
        } // for

        LogUtils.i("Deleting attachment result: "
                + successfulDeletes + '/' + totalAttemptedDeletes + " cancelled: " + this.isCancelled)

        // handle uploads second
        var successfulUploads = 0
        // Any exception thrown here is not caught, so it propagates out of runTask.
        val pendingUploadList = getPendingUploadAttachments()
        val totalAttemptedUploads = pendingUploadList.size
        for (attachmentFile: AttachmentFile in pendingUploadList) {
            // Once cancelled, the remaining files are skipped and the result is marked cancelled.
            if (!this.isCancelled) {
                // proceed with the upload
                LogUtils.i("Uploading attachment to new API: " + attachmentFile)
                // Credentials and base URL are read again for each file.
                val credentials = State.getInstance().getCredentials()
                val baseUrl = AttachmentData.getAttachmentStorageBaseUrl() // required for new API
                val putAttachmentTaskResult = putAttachment(credentials, baseUrl, attachmentFile)
                if (putAttachmentTaskResult.isError) {
                    // track the error in the overall result
                    if (!result!!.isError) {
                        result = putAttachmentTaskResult
                    }
                } else {
                    successfulUploads++
                }

                // did the user cancel while the upload was taking place?
                if (this.isCancelled) {
                    // return a cancelled upload task result even if the upload succeeded at the very end
                    result = SimpleTaskResult.CANCELLED
                    break
                }
            } else {
                result = SimpleTaskResult.CANCELLED
                break
            }
        } // for


        // handle unity notification for attachments that were previously uploaded and failed notification if THIS IS NOT CITYWORKS
        val previouslyUploadedNotifyUnityList = AttachmentFile.findUploadedPendingNotifyUnity()
        // This phase runs even after a cancel.
        if (previouslyUploadedNotifyUnityList.isNotEmpty()) {
            LogUtils.i("Notifying unity of files that were previously uploaded: " + previouslyUploadedNotifyUnityList.size)
            var successfulNotifyUnity = 0
            for (attachmentFile: AttachmentFile in previouslyUploadedNotifyUnityList) {

                // Cityworks files are skipped. They do not count as successful, so the logged
                // ratio can be below the list size with no errors.
                if (!isCityworksAttachmentFile(attachmentFile)) {
                    val notifyUnityResult = notifyUnity(attachmentFile)
                    if (notifyUnityResult.isError) {
                        // track the error in the overall result
                        if (!result!!.isError) {
                            result = notifyUnityResult
                        }
                    } else {
                        successfulNotifyUnity++
                    }
                }

            }
            LogUtils.i("Notifying unity of files that were previously uploaded complete, successful: " + successfulNotifyUnity + '/' + previouslyUploadedNotifyUnityList.size)
        }

        // generic completion message
        // doesn't apply for cases of error or cancel which have special handling
        val uiSuccssfulMessage = UiMessage(
                Platform.getInstance().getString(R.string.upload_attachment_successful_title),
                Platform.getInstance().getString(R.string.upload_attachment_successful, successfulUploads, totalAttemptedUploads))

        // see if we had any errors
        val endTime = Date()
        if (result.isError) {
            // The status is kept and only the message is replaced, with the upload counts, for
            // example 3 of 5.
            if (result.status === WebServiceException.ErrorStatus.CANCELLED) {
                // generic cancelled message
                val uiCancelMessage = UiMessage(
                        Platform.getInstance().getString(R.string.er_upload_attachment_cancelled_title),
                        Platform.getInstance().getString(R.string.er_upload_attachment_cancelled, successfulUploads, totalAttemptedUploads))
                result = SimpleTaskResult(endTime, result.status, uiCancelMessage.packToString())
            } else {
                // generic failure message
                val uiErrorMessage = UiMessage(
                        Platform.getInstance().getString(R.string.er_upload_attachment_failed_title),
                        Platform.getInstance().getString(R.string.er_upload_attachment_failed, successfulUploads, totalAttemptedUploads))

                // fill in the packed TaskResult message
                result = SimpleTaskResult(endTime, result.status, uiErrorMessage.packToString())
            }
        } else {
            // -- successful case
            result = SimpleTaskResult(endTime, result.status, uiSuccssfulMessage.packToString())
        }
        return result
    }

    fun deleteAttachment(attachment: AttachmentData): SimpleTaskResult {
        val restTemplate = HttpWebServiceTask.getRestTemplate()
        val globalFormIds: Tuple<Long?, Long?, Void?>? = attachment.relatedServerId
        var result: SimpleTaskResult
        try {
            // With no related server ids, the remote delete is skipped but the local record is
            // still removed and success is returned.
            if (globalFormIds != null) {
                // try and do the delete (will raise errors on 4xx or 5xx)
                restTemplate.delete(getDeleteUrlTemplate(), attachment.fileGlobalId, globalFormIds.b)

                // delete succeeded
                result = SimpleTaskResult.SUCCESS
            } else {
                LogUtils.w("Unable to find related server identifiers for attachment!$attachment")
                result = SimpleTaskResult.SUCCESS // ignore error, continue uploading
            }
            // Reached only after a successful remote delete or when no server ids exist. A
            // RestClientException jumps past it, so the local record stays.
            attachment.delete(true)
        } catch (restClientException: RestClientException) {
            // Only RestClientException is caught here. Other exceptions, for example from
            // getDeleteUrlTemplate, propagate to runTask.
            LogUtils.w("Error deleting attachment (newapi): " + restClientException.message + " attachment " + attachment, restClientException)
            result = SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE, null, restClientException.message)
        }
        return result
    }

    fun putAttachment(credentials: Credentials, baseUrl: String, attachment: AttachmentFile): SimpleTaskResult {
        var result: SimpleTaskResult
        try {

            // content
            val fsr = FileSystemResource(attachment.filename)

            // get the url endpoint to upload it to, up to the derived classes to define this
            val putUrl = getUploadUrl(credentials, baseUrl, attachment)

            // construct the rest template each time using the provider's details
            val restTemplate = createUploadRestTemplate(credentials)

            // we need a special converter here to send the attachment's content type
            val converters: MutableList<HttpMessageConverter<*>?> = ArrayList(restTemplate.messageConverters)
            // Overrides the content type that would otherwise be derived from the file, so the
            // request uses the attachment's own contentType. An unparseable value throws and is
            // caught as a generic failure.
            val resourceHttpMessageConverter: ResourceHttpMessageConverter = object : ResourceHttpMessageConverter() {
                protected override fun getDefaultContentType(resource: Resource): MediaType {
                    return MediaType.parseMediaType(attachment.contentType)
                }
            }
            // Put first so that this converter is chosen ahead of the template's default resource
            // converter.
            converters.add(0, resourceHttpMessageConverter)
            restTemplate.messageConverters = converters

            // do this to convert the string into a valid URI
            val putUri = URI(putUrl)

            // add our custom interceptor for this put request
            restTemplate.getInterceptors().add(ClientHttpRequestInterceptor { request, body, execution ->
                request.headers.add("x-amz-meta-type", attachment.type)
                // Every request sent through this template carries the attachment type as S3
                // object metadata.
                execution.execute(request, body)
            })

            // upload the file
            restTemplate.put(putUri, fsr)

            // success
            result = SimpleTaskResult.SUCCESS
            // Set in memory only. It is persisted by one of the save calls below, and if the save
            // throws, the upload is still reported as failed.
            attachment.uploaded = AttachmentData.SyncStatus.SYNCED

            // if unity possibly knows about this attachment, then we need to tell it about the attachment
            val unityKnowsAboutThisAttachment: Boolean = AttachmentData.findAttachmentUnityNotified(attachment.globalId)
            // Unity is notified only when it already knows about an attachment with this global
            // id.
            if (unityKnowsAboutThisAttachment) {
                // mark attachment to notify unity and submit work to submit the notification
                attachment.unityNotifiedStatus = AttachmentData.SyncStatus.RESYNC_REQUIRED

                // save to the DB before notifying unity
                attachment.save()
                // The overall result becomes the notification result, so a successful upload with
                // a failed notification returns an error. The RESYNC_REQUIRED mark was saved
                // first, so it stays in the DB after such a failure.
                result = notifyUnity(attachment)
            } else {
                attachment.save()
                LogUtils.w("AttachmentUploadTask: There don't appear to be any attachments that " +
                        "unity knows about for this form. This could happen " +
                        "if the work order was re-assigned. Not attempting to notify unity that attachment was uploaded. " +
                        "See also UA-1366, could happen when migrating from old ESRI API to new S3 based API")
            }
        } catch (restClientException: RestClientException) {
            val error = "Error uploading file (newapi): " + restClientException.message
            LogUtils.w(error, restClientException)
            //mark this failed
            result = SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE, null, restClientException.message)
        } catch (t: Exception) {
            // Catches everything else, including DB and URL errors, so no single file can abort
            // runTask.
            val error = "Error uploading file (newapi): " + t.message
            LogUtils.w(error, t)
            //mark this failed
            result = SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE, null, t.message)
        }
        return result
    }

    /**
     * Notify unity that this attachment has been uploaded
     *
     * @param attachmentFile
     */
    protected abstract fun notifyUnity(attachmentFile: AttachmentFile): SimpleTaskResult

    /**
     * @return the URL to upload the attachment to
     */
    @Throws(Exception::class)
    protected abstract fun getUploadUrl(credentials: Credentials?, attachmentStorageBaseUrl: String?, attachment: AttachmentFile): String

    /**
     * Construct the delete URL template.  The template has two variables: the first is expanded
     * with the file global id to delete, the second with the related server id.
     */
    @Throws(Exception::class)
    protected abstract fun getDeleteUrlTemplate(): String

    /**
     * Return the list of attachments that are pending upload
     */
    @Throws(Exception::class)
    protected abstract fun getPendingUploadAttachments(): List<AttachmentFile>

    /**
     * Create the rest template used for uploads
     */
    protected abstract fun createUploadRestTemplate(credentials: Credentials?): RestTemplate

    companion object {
        /**
         * Whether the attachment file belongs to a Cityworks activity
         *
         * @param attachmentFile
         */
        fun isCityworksAttachmentFile(attachmentFile: AttachmentFile): Boolean {
            var isCityworks = false
            val attachment: AttachmentData? = AttachmentData.findByGlobalId(attachmentFile.globalId)
            if (attachment != null) {
                // get the parent domainItem for this attachment
                val parentDomainItem: DomainItem? = DomainItem.findById(attachment.formId)
                if (parentDomainItem != null) {
                    // check for the form associated with the attachment and see if it is for cityworks
                    val workOrderTypeSource: BaseDomainItem.DomainItemSource? = ConfigData.getWorkOrderTypeSource(parentDomainItem.workOrderTypeId)
                    if (workOrderTypeSource === BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                        isCityworks = true
                    }
                }
            }
            return isCityworks
        }

        /**
         * Same lookup chain as isCityworksAttachmentFile. Returns true only for a TELOG_SITE
         * source, and false if any lookup returns null.
         */
        fun isTelogAttachmentFile(attachmentFile: AttachmentFile): Boolean {
            var isTelog = false
            val attachment: AttachmentData? = AttachmentData.findByGlobalId(attachmentFile.globalId)
            if (attachment != null) {
                // get the parent domainItem for this attachment
                val parentDomainItem: DomainItem? = DomainItem.findById(attachment.formId)
                if (parentDomainItem != null) {
                    // check for the form associated with the attachment and see if it is for telog
                    val workOrderTypeSource: BaseDomainItem.DomainItemSource? = ConfigData.getWorkOrderTypeSource(parentDomainItem.workOrderTypeId)
                    if (workOrderTypeSource === BaseDomainItem.DomainItemSource.TELOG_SITE) {
                        isTelog = true
                    }
                }
            }
            return isTelog
        }
    }
}
