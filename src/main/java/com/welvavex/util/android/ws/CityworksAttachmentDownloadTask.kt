/*
 * Downloads a single attachment of a work item from a remote attachments service into the app's
 * attachments directory, then reports the outcome as a localized task result. The constructor
 * fixes localFile from the attachment's unqualified name. runTask chooses a download endpoint from
 * the item's type source and calls downloadCityworksAttachment. That method skips the network when
 * localFile already has content; otherwise it posts a request and writes the returned bytes
 * through FileUtils, with streamProgressTracker publishing progress. Success updates the
 * attachment record and posts a sticky AttachmentDownloadCompleteEvent, while failure goes through
 * updateDatabaseIfFailedToDownload before runTask packs a UiMessage into the result.
 */
package com.welvavex.util.android.ws

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.StreamProgressTracker
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.events.AttachmentDownloadCompleteEvent
import com.welvavex.unity.util.MediaUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ui.UiMessage
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.common.util.FileUtils
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.util.android.FileErrorCode

import java.io.File
import java.io.IOException
import java.util.Date

import kotlinx.coroutines.runBlocking

import org.greenrobot.eventbus.EventBus
import org.springframework.web.client.RestClientException

/**
 * The task's id generator and result store both come from the State singleton.
 */
class CityworksAttachmentDownloadTask(
    var attachmentFile: AttachmentFile,
    var index: Int,
    val domainItem: DomainItem
) : Task<SimpleTaskResult>(
    "Cityworks Attachment Download",
    State.getInstance().getTaskIdGenerator(),
    State.getInstance().getTaskResultStore() as TaskResultStore<SimpleTaskResult>
) {

    /**
     * Assigned once in init, so every existence check, write and size read in this class targets
     * the same path under the attachments directory.
     */
    internal lateinit var localFile: File
    /**
     * Handed to FileUtils.saveToFile, which feeds it byte counts. totalBytes assumes 1,000,000
     * until setTotalBytes is called, and progress is published only after more than 100,000 new
     * bytes.
     */
    internal val streamProgressTracker: StreamProgressTracker = object : StreamProgressTracker() {
        private var totalBytes = (1000 * 1000).toLong()
        private var lastByteCount: Long = 0
        private var startBytes: Long = 0

        private val PROGRESS_BYTE_INCREMENT: Long = 100 * 1000

        override fun setStartBytes(startBytes: Long) {
            this.startBytes = startBytes
        }

        override fun setTotalBytes(totalBytes: Long) {
            this.totalBytes = totalBytes
        }

        override fun postProgress(byteCount: Long) {
            if (byteCount - lastByteCount > PROGRESS_BYTE_INCREMENT) {
                lastByteCount = byteCount
                // When the count passes the assumed total, the total is doubled past the count so
                // the percentage stays below 100. For example, with a total of 1,000,000 and a
                // byteCount of 1,200,000, the total becomes 2,400,000 and the percentage is 50.
                if (byteCount > totalBytes) {
                    totalBytes = byteCount * 2
                }
                // startBytes shifts the percentage for writes that begin part way through, and
                // multiplying before dividing keeps integer precision. For example, with
                // startBytes 200,000, byteCount 300,000 and a total of 1,000,000, the result is
                // 50.
                val percentProgress = ((startBytes + byteCount) * 100 / totalBytes).toInt()
                // Progress goes out through the enclosing task, with a message built from the
                // local file name and the percentage.
                this@CityworksAttachmentDownloadTask._publishProgress(
                    Task.TaskProgress(
                        null, baseContext.getString(
                            R.string.artifact_download_message_with_progress,
                            localFile.name, percentProgress
                        ), percentProgress
                    )
                )
            }
        }

        override fun postSuspendProgress(percentProgress: Int) {
            TODO("Not yet implemented")
        }
    }

    init {
        localFile = File(
            State.getInstance().getAttachmentsDir().getAbsolutePath(),
            attachmentFile.getUnqualifiedName()
        )
    }

    override fun runTask(): SimpleTaskResult {
        // The list holds exactly one attachment, so totalCount is 1 and the success count ends at
        // 0 or 1.
        val cityworksAttachmentFiles: MutableList<AttachmentFile> = ArrayList()
        cityworksAttachmentFiles.add(attachmentFile)

        var result = SimpleTaskResult.SUCCESS

        var successCount = 0
        val totalCount = cityworksAttachmentFiles.size
        val domainItemTypeId = domainItem.getWorkOrderTypeId()

        // The item's work order type id is mapped to a source, and inspections, work orders and
        // service requests each get their own download path.
        val attachmentDownloadLink = if (CityworksConfig.getWorkOrderTypeSource(domainItemTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
            "services/Ams/Attachments/DownloadInspectionAttachment"
        } else if (CityworksConfig.getWorkOrderTypeSource(domainItemTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
            "services/Ams/Attachments/DownloadWorkOrderAttachment"
        } else if (CityworksConfig.getWorkOrderTypeSource(domainItemTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST) {
            "services/Ams/Attachments/DownloadRequestAttachment"
        } else {
            ""
        }

        for (attachment in cityworksAttachmentFiles) {
            LogUtils.i("Downloading attachment from new Cityworks API for form internal id: $attachment")
            val taskResult = downloadCityworksAttachment(attachment, attachmentDownloadLink)
            // Only the first error is kept as the overall result, so later errors cannot overwrite
            // it; each non-error result adds to successCount.
            if (taskResult.isError) {
                if (!result.isError) {
                    result = taskResult
                }
            } else {
                successCount++
            }
        }

        val end = Date()
        val internalResult: SimpleTaskResult

        // Each branch builds a localized title and message. A cancelled result reports successes
        // out of total, any other error also appends its message, and success reports the counts.
        // The original status is carried into the new SimpleTaskResult along with the packed
        // UiMessage.
        if (result.isError) {
            if (result.status === WebServiceException.ErrorStatus.CANCELLED) {
                val title = Platform.getInstance().getString(R.string.er_download_attachment_cancelled_title)
                val msg = Platform.getInstance().getString(
                    R.string.er_download_attachment_cancelled,
                    successCount,
                    totalCount
                )
                val errMsg = UiMessage(title, msg)

                internalResult = SimpleTaskResult(
                    end,
                    result.status,
                    errMsg.packToString(),
                    errMsg.title,
                    errMsg.message
                )
            } else {
                val title = Platform.getInstance().getString(R.string.er_download_attachment_failed_title)
                val msg = Platform.getInstance().getString(
                    R.string.er_download_attachment_failed,
                    successCount,
                    totalCount,
                    result.message
                )
                val errMsg = UiMessage(title, msg)

                internalResult = SimpleTaskResult(
                    end,
                    result.status,
                    errMsg.packToString(),
                    errMsg.title,
                    errMsg.message
                )
            }
        } else {
            val title = Platform.getInstance().getString(R.string.download_attachment_successful_title)
            val msg =
                Platform.getInstance().getString(R.string.download_attachment_successful, successCount, totalCount)
            val errMsg = UiMessage(title, msg)

            internalResult = SimpleTaskResult(
                end,
                result.status,
                errMsg.packToString(),
                errMsg.title,
                errMsg.message
            )
        }

        result = internalResult

        return result
    }

    private fun downloadCityworksAttachment(
        attachment: AttachmentFile,
        attachmentDownloadLink: String
    ): SimpleTaskResult {
        var isAttachmentSaved = false
        var taskResult = SimpleTaskResult.SUCCESS

        // A non-empty file already at localFile counts as downloaded. The record is marked synced
        // with its size and content type, and the completion event is posted without any request.
        if (localFile.exists() && localFile.length() > 0) {
            attachment.setDownloaded(AttachmentData.SyncStatus.SYNCED)
            attachment.setSize(localFile.length())
            attachment.setContentType(MediaUtils.getContentTypeForAttachment(localFile))
            attachment.save()
    
            // Write sticky to event bus
            EventBus.getDefault().postSticky(AttachmentDownloadCompleteEvent())
    
            return taskResult
        }

        // runBlocking holds the task's thread until the suspend calls finish, because runTask must
        // return its result synchronously.
        runBlocking {
            try {
                // A token for the base URL is obtained first and passed with the POST that carries
                // the attachment's global id.
                val token = CityworksTokenManager.getToken(BaseUrlHelper.getBaseUrl())
                val cityworksHelper = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                // For the parameter for "makePostRequest", ensure this string is correctly formatted with the '"' quotes and '{}' brackets
                val downloadRequest = cityworksHelper.makePostRequest(
                    attachmentDownloadLink,
                    """{"AttachmentId":${attachment.getGlobalId()}}""",
                    token
                )
                val result = cityworksHelper.downloadFile(downloadRequest)
    
                // downloadFile answers with the body's bytes. A failed response, or a value that is
                // not bytes, falls through to the failure branch below.
                if (result.isSuccess && result.value is ByteArray) {
                    // The response bytes are wrapped in a stream so FileUtils can write them to
                    // localFile, receiving this task and the progress tracker.
                    val stream = (result.value as ByteArray).inputStream()
                    // Write the file
                    val status = FileUtils.getInstance().saveToFile(
                        stream,
                        localFile,
                        true,
                        false,
                        this@CityworksAttachmentDownloadTask,
                        streamProgressTracker
                    )
    
                    // A failed write is turned into an exception, either a WebServiceException for
                    // a timeout or an IOException otherwise. Both are caught by the generic
                    // handler below, so the reported status becomes FAILURE with the exception's
                    // message.
                    if (status !== FileErrorCode.SUCCESS) {
                        if (status === FileErrorCode.NETWORK_TIMEOUT) {
                            throw WebServiceException(WebServiceException.ErrorStatus.TIMEOUT, "HTTP " + taskName)
                        } else {
                            throw IOException("Error writing file '" + localFile + "': " + status)
                        }
                    }
    
                    // Only a non-empty file counts as saved. A zero-length write leaves
                    // isAttachmentSaved false and falls into the failure branch.
                    if (localFile.length() > 0) {
                        attachment.setDownloaded(AttachmentData.SyncStatus.SYNCED)
                        attachment.setSize(localFile.length())
                        attachment.setContentType(MediaUtils.getContentTypeForAttachment(localFile))
                        attachment.setType(MediaUtils.getAttachmentType(localFile))
                        attachment.save()
                        // Write sticky to event bus
                        EventBus.getDefault().postSticky(AttachmentDownloadCompleteEvent())
                        isAttachmentSaved = true
                        taskResult = SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS, null, null)
                    }
                }
    
                // This is reached when the response is unsuccessful, its value is not a ByteArray,
                // or the written file is empty. The failure message then comes from the download
                // result.
                if (!isAttachmentSaved) {
                    LogUtils.wt("Failed to download the file - " + localFile.name + " ")
                    taskResult = SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE, null, result.message)
                    updateDatabaseIfFailedToDownload(attachment)
                }
            } catch (e: RestClientException) {
                LogUtils.w("Error downloading file (newapi): " + e.message, e)
                taskResult = SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE, null, e.message)
                updateDatabaseIfFailedToDownload(attachment)
            } catch (e: Exception) {
                LogUtils.w("Error downloading file (newapi): " + e.message, e)
                LogUtils.wt("Failed to download the file - " + localFile.name + " ")
                taskResult = SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE, null, e.message)
                updateDatabaseIfFailedToDownload(attachment)
            }
        }

        return taskResult
    }

    /**
     * Called from every failure path of downloadCityworksAttachment. It posts the same sticky
     * completion event as a success, so listeners learn the attempt has ended either way.
     */
    internal fun updateDatabaseIfFailedToDownload(attachment: AttachmentFile) {

        attachment.setDownloaded(AttachmentData.SyncStatus.DONT_AUTO_DOWNLOAD)
        attachment.save()

        // Write sticky to event bus
        EventBus.getDefault().postSticky(AttachmentDownloadCompleteEvent())

    }
}
