package com.welvavex.util.android.ws

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.forms.events.AttachmentDownloadCompleteEvent
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.ui.UiMessage
import org.greenrobot.eventbus.EventBus
import org.springframework.web.client.RestClientException
import java.io.File
import java.util.ArrayList
import java.util.Date

/**
 * A generic base class for anything that need to download attachments.
 */
abstract class BaseAttachmentDownloadTask
/**
 * Creates a new task; if [attachmentFile] is null it will attempt to download all
 * attachments that are pending download, otherwise only that attachment.
 *
 * @param name The human-readable name of the task
 */
    (name: String) : Task<SimpleTaskResult?>(name,
    State.getInstance().taskIdGenerator, State.getInstance().taskResultStore) {
    /**
     * The single attachment to download -- may be null
     */
    var attachmentFile: AttachmentFile? = null

    /**
     * Returns a URL including the file name appropriate to use to download the given file.
     *
     * @param credentials credentials to authenticate with
     * @param attachmentStorageBaseUrl base URL of the attachment storage
     * @param attachment attachments requested for download
     * @return the download URL for the given parameters
     */
    @Throws(Exception::class)
    protected abstract fun getDownloadUrl(
        credentials: Credentials?, attachmentStorageBaseUrl: String?, attachment: AttachmentFile
    ): String

    // Downloads run one after another. The first error is kept, successes are counted, and no new
    // download starts once the task is cancelled. The final result carries a UiMessage with both
    // counts, for example 3 of 5.
    override fun runTask(): SimpleTaskResult? {
        val attachments = getPendingDownloadAttachments()
        var tr = SimpleTaskResult.SUCCESS
        var successCount = 0
        for (attachment in attachments) {
            LogUtils.i("Downloading attachment from new API for form internal id: $attachment")
            val result = downloadAttachment(
                State.getInstance().credentials,
                AttachmentData.getAttachmentStorageBaseUrl(), attachment)
            if (result.isError) {
                // Only the first error is kept, so a later failure cannot replace the original
                // cause in the final message.
                if (!tr.isError) {
                    tr = result
                }
            } else {
                successCount++ // number of attachments complete
            }

            // for now, don't bother with partial results -- just don't start the next one if cancelled
            if (isCancelled) {
                // Cancellation replaces any earlier error, so the cancelled message takes priority
                // over a failure message.
                tr = SimpleTaskResult.CANCELLED
                break
            }
        }
        val end = Date()
        if (tr.isError) {
            // For example, cancelling after 2 of 5 attachments formats the cancelled string with 2
            // and 5.
            tr = if (tr.status === WebServiceException.ErrorStatus.CANCELLED) {
                val title = Platform.getInstance()
                    .getString(R.string.er_download_attachment_cancelled_title)
                val msg: String = Platform.getInstance().getString(
                    R.string.er_download_attachment_cancelled, successCount, attachments.size
                )
                val result = UiMessage(title, msg)
                SimpleTaskResult(
                    end, tr.status, result.packToString(),
                    result.title, result.message
                )
            } else {
                val title = Platform.getInstance()
                    .getString(R.string.er_download_attachment_failed_title)
                // The failed message also includes the first error's text, for example 1 of 4
                // completed plus that message.
                val msg: String = Platform.getInstance().getString(
                    R.string.er_download_attachment_failed, successCount, attachments.size,
                    tr.message
                )
                val result = UiMessage(title, msg)
                SimpleTaskResult(
                    end, tr.status, result.packToString(),
                    result.title, result.message
                )
            }
        } else {
            val title = Platform.getInstance().getString(
                R.string.download_attachment_successful_title
            )
            val msg: String = Platform.getInstance().getString(
                R.string.download_attachment_successful, successCount, attachments.size
            )
            val result = UiMessage(title, msg)
            tr = SimpleTaskResult(
                end, tr.status, result.packToString(), result.title,
                result.message
            )
        }
        return tr
    }

    /**
     * Attempts, one time, to download the given attachment.
     *
     * @param credentials credentials to authenticate with
     * @param attachmentStorageBaseUrl base URL of the attachment storage
     * @param attachment the attachment to be downloaded
     */
    private fun downloadAttachment(
        credentials: Credentials?, attachmentStorageBaseUrl: String?, attachment: AttachmentFile
    ): SimpleTaskResult {
        // Never throws. Every exception becomes a FAILURE result, so runTask moves on to the next
        // attachment.
        return try {
            val downloadUrl =
                getDownloadUrl(credentials, attachmentStorageBaseUrl, attachment)
            val attachmentUnqualifiedName = attachment.unqualifiedName
            val attachmentDir = State.getInstance().attachmentsDir
            val dldTask = AsyncFileDownloadTask(
                downloadUrl, attachmentDir.absolutePath, attachmentUnqualifiedName, attachment.size
            )
            prepareFileDownloadTask(dldTask, credentials)
            var dldTaskResult = dldTask.runSynchronously()
            // A null result from runSynchronously is treated as a failure with an empty message.
            if (dldTaskResult == null) dldTaskResult = SimpleTaskResult(
                Date(), WebServiceException.ErrorStatus.FAILURE,
                ""
            )
            // The record is marked SYNCED and pointed at the local file only when the download
            // succeeds. A failed one keeps its previous status and filename.
            if (!dldTaskResult.isError) {
                attachment.downloaded = AttachmentData.SyncStatus.SYNCED
                attachment.filename = File(
                    attachmentDir,
                    attachmentUnqualifiedName
                ).absolutePath
                attachment.save()
            }
            // Posted after every attempt, failed ones included. As a sticky event, subscribers
            // that register later still get the latest one.
            EventBus.getDefault().postSticky(AttachmentDownloadCompleteEvent())
            dldTaskResult
        } catch (rce: RestClientException) {
            LogUtils.w("Error downloading file: " + rce.message, rce)
            SimpleTaskResult(
                WebServiceException.ErrorStatus.FAILURE,
                null, rce.message
            )
        } catch (e: Exception) {
            LogUtils.w("Error downloading file: " + e.message, e)
            SimpleTaskResult(
                WebServiceException.ErrorStatus.FAILURE,
                null, e.message
            )
        }
    }

    override fun isSticky(): Boolean =
        true

    /**
     * Any additional configuration of the file download task that's necessary before it
     * gets executed.  This implementation does nothing, though subclasses may need to.
     *
     * @param fileDownloadTask the download task to set up
     * @param credentials credentials to authenticate with
     */
    protected open fun prepareFileDownloadTask(fileDownloadTask: AsyncFileDownloadTask, credentials: Credentials?) {}

    /**
     * Returns the pending download attachments.
     *
     * @return List of pending download attachments.
     */
    @Throws(Exception::class)
    protected open fun getPendingDownloadAttachments(): List<AttachmentFile> {
        val attachments: List<AttachmentFile>
        if (attachmentFile == null) {
            // With no single file set, the whole pending list is used, gated by
            // pk_dev_attachment_auto_download, which counts as true when unset.
            if (PrefUtils.getInstance().getBooleanPref(
                    State.Prefs.pk_dev_attachment_auto_download.name,
                    true
                )
            ) {
                val pendingAttachments = AttachmentFile.findPendingDownload()
                val iter = pendingAttachments.iterator()
                while (iter.hasNext()) {
                    val attachmentFile = iter.next()
                    // Same exclusion as on the upload side. Files matched by either check are
                    // never auto-downloaded.
                    if (BaseAttachmentUploadTask.isCityworksAttachmentFile(attachmentFile)
                        || BaseAttachmentUploadTask.isTelogAttachmentFile(attachmentFile)
                    ) {
                        iter.remove()
                    }
                }
                attachments = pendingAttachments
            } else {
                LogUtils.w("Auto download of attachments disabled, not downloading anything.")
                attachments = ArrayList()
            }
        } else {
            // An explicitly set attachmentFile skips both the preference check and the exclusion
            // checks.
            attachments = listOf(
                attachmentFile!!
            )
        }
        return attachments
    }

    var index = 0
}
