/*
 * Downloads a remote file into a ".tmp" file inside a local directory, then moves it to its final
 * name and returns a SimpleTaskResult that holds either the final path or a packed UI error
 * message. runTask and runSuspendTask follow the same steps: return at once if the final file
 * already has the expected size, drop an oversized temp file, download only when the temp file is
 * not yet complete, move it unless cancelled, then build the result in createTaskResult. The
 * synchronous path uses FileDownloadTask, and the suspend path uses OkHttpDownloadTask and also
 * treats an inactive coroutine scope as cancellation. Both downloaders report bytes or percentages
 * through streamProgressTracker, which turns them into published progress. A cancelled download
 * leaves its temp file in place.
 */
package com.welvavex.util.android.ws

import com.welvavex.common.Platform
import com.welvavex.common.util.FileUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.StreamProgressTracker
import com.welvavex.common.util.TaskCanceller
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.Credentials
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.task.TaskIdGenerator
import com.welvavex.util.android.task.TaskKt
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ui.UiMessage
import com.welvavex.util.android.ws.filedownload.OkHttpDownloadTask

import java.io.File
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import kotlin.jvm.JvmField

/**
 * A long-running task that downloads a remote file and stores it at a local file.
 */
open class AsyncFileDownloadTask(val taskName: String?,
                                 val taskIdGenerator: TaskIdGenerator?,
                                 val taskResultStore: TaskResultStore<SimpleTaskResult>?,
                                 val remoteUrl: String?,
                                 localDirectory: String,
                                 localFile: String,
                                 val queryParams: Map<String, String>?,
                                 var credentialsInParam: Credentials?,
                                 val expectedSize: Long) : TaskKt<SimpleTaskResult>(taskName, taskIdGenerator, taskResultStore) {

    /**
     * Names the task "Download <localFile>", takes the id generator and result store from the
     * State singleton, casting the store to the SimpleTaskResult type, and passes no query
     * parameters or credentials.
     */
    @Throws(TaskCreateException::class)
    constructor(remoteUrl: String?, localDirectory: String, localFile: String, expectedSize: Long) :
            this("Download $localFile",
                    State.getInstance().taskIdGenerator,
                    State.getInstance().taskResultStore as TaskResultStore<SimpleTaskResult>,
                    remoteUrl,
                    localDirectory,
                    localFile,
                    null,
                    null,
                    expectedSize)

    /**
     * This property shadows the constructor parameter of the same name, so the two files below use
     * this.localDirectory to get the File rather than the String.
     */
    @JvmField
    val localDirectory = File(localDirectory)
    /**
     * The temp file sits beside the final file with ".tmp" appended, so "map.pdf" downloads into
     * "map.pdf.tmp" and the final move stays inside one directory.
     */
    val localTmpFile = File(this.localDirectory, "$localFile.tmp")
    val localFile = File(this.localDirectory, localFile)

    /**
     * Starts as the constructor value and is mutable, so it can be replaced before a run; both
     * download paths send this field, not credentialsInParam.
     */
    var credentials = credentialsInParam

    val fileName: String = this.localFile.name

    override fun getInitialMessage(): String? {
        val remoteFile = remoteUrl!!.replaceFirst(".*/([^/?]+).*".toRegex(), "$1")
        return Platform.getInstance()
                .getString(R.string.downloading_file, remoteFile)
    }

    override fun runTask(): SimpleTaskResult? {
        val start = System.currentTimeMillis()
        // Only an exact size match counts as already downloaded; this early return skips
        // createTaskResult, so no timing is logged.
        if (localFile.exists() && localFile.length() == expectedSize) {
            return SimpleTaskResult(Date(), WebServiceException.ErrorStatus.SUCCESS, localFile.path)
        }

        var status: WebServiceException.ErrorStatus
        try {
            // Must run before the completeness check below, so a temp file longer than expected is
            // deleted and fetched again rather than moved.
            deleteFileIfLarger()

            // After the deletion above, this normally matches only a temp file of exactly the
            // expected size, left by an earlier run whose download finished but whose move did
            // not.
            if(localTmpFile.exists() && localTmpFile.length() >= expectedSize) {
                // task file exists but was not moved

                LogUtils.i("File already downloaded, now moving '$localTmpFile' to '$localFile'")
            } else {

                // The downloader writes into the temp file, asks this task whether it was
                // cancelled, and reports bytes to streamProgressTracker.
                val downloadTask = FileDownloadTask(taskName,
                        remoteUrl,
                        localTmpFile,
                        this as TaskCanceller,
                        streamProgressTracker,
                        expectedSize)

                // Run the download. It will take a while.
                downloadTask.send(queryParams, credentials)

                // Cancellation here only changes the log line; the status is decided below.
                if (isCancelled) {
                    LogUtils.i("Download was cancelled, leaving tmp file in place, download may be continued later. '$localTmpFile'")
                } else {
                    LogUtils.i("Download was successful, now moving '$localTmpFile' to '$localFile'")
                }
            }

            // The move is attempted only when the task was not cancelled; a cancelled run keeps
            // the temp file.
            status = if (!isCancelled) moveFile() else WebServiceException.ErrorStatus.CANCELLED
        } catch (e: WebServiceException) {
            LogUtils.w("Unexpected web service error from $taskName task $id: ${e.message}", e)
            status = e.errorStatus
        } catch (t: Throwable) {
            LogUtils.e("Unexpected error from $taskName task $id: ${t.message}", t)
            status = WebServiceException.ErrorStatus.UNKNOWN
        }

        // Checked again after the catch blocks, so a task cancelled during the move or an error
        // reports CANCELLED and gets no failure message.
        if (isCancelled) status = WebServiceException.ErrorStatus.CANCELLED

        return createTaskResult(start, status)
    }

    override suspend fun runSuspendTask(coroutineScope: CoroutineScope): SimpleTaskResult? {
        val start = System.currentTimeMillis()
        if (localFile.exists() && localFile.length() == expectedSize) {
            return SimpleTaskResult(Date(), WebServiceException.ErrorStatus.SUCCESS, localFile.path)
        }

        var status: WebServiceException.ErrorStatus
        try {
            deleteFileIfLarger()

            if(localTmpFile.exists() && localTmpFile.length() >= expectedSize) {
                // task file exists but was not moved

                LogUtils.i("File already downloaded, now moving '$localTmpFile' to '$localFile'")
            } else {
                val downloadTask = OkHttpDownloadTask(taskName,
                        remoteUrl!!,
                        localTmpFile,
                        this as TaskCanceller,
                        streamProgressTracker,
                        expectedSize)

                // Run the download. It will take a while.
                val downloadResult = downloadTask.sendBinary(queryParams, credentials)
                // A null result counts as no error. An error result becomes a WebServiceException
                // carrying its status, which the catch below turns into the task status, unless
                // the task was cancelled.
                if (downloadResult != null && downloadResult.isError && !isCancelled) throw WebServiceException(downloadResult.status, "HTTP $taskName")

                // An inactive coroutine scope is treated the same as isCancelled, keeping the temp
                // file.
                if (isCancelled || !coroutineScope.isActive) {
                    LogUtils.i("Download was cancelled, leaving tmp file in place, download may be continued later. '$localTmpFile'")
                } else {
                    LogUtils.i("Download was successful, now moving '$localTmpFile' to '$localFile'")
                }
            }

            status = if (!isCancelled && coroutineScope.isActive) moveFile() else WebServiceException.ErrorStatus.CANCELLED
        } catch (e: WebServiceException) {
            LogUtils.w("Unexpected web service error from $taskName task $id: ${e.message}", e)
            status = e.errorStatus
        } catch (t: Throwable) {
            LogUtils.e("Unexpected error from $taskName task $id: ${t.message}", t)
            status = WebServiceException.ErrorStatus.UNKNOWN
        }

        // Only isCancelled forces CANCELLED here; an inactive scope has already produced CANCELLED
        // above unless an exception was thrown.
        if (isCancelled) status = WebServiceException.ErrorStatus.CANCELLED

        return createTaskResult(start, status)
    }

    /**
     * Deletes the temp file if it is larger than the expected file size.
     */
    private fun deleteFileIfLarger() {
        // Strictly larger, so a temp file of exactly expectedSize is kept as finished.
        if(localTmpFile.exists() && localTmpFile.length() > expectedSize) {
            LogUtils.i("Temp file exists, but is too large, deleting: '$localTmpFile'")
            // A failed delete is only logged and the run goes on.
            if (!localTmpFile.delete()) LogUtils.w("Failed to delete temp file!: '$localTmpFile'")
        }
    }

    /**
     * Create the TaskResult after a run.
     */
    private fun createTaskResult(start : Long, status : WebServiceException.ErrorStatus): SimpleTaskResult {
        val end = Date()
        // Elapsed time is measured from the start value in milliseconds that the caller captured.
        LogUtils.i("  ...finished $taskName task $id (took ${end.time - start} ms)")

        // SUCCESS and CANCELLED both return the final file path as the result value; every other
        // status becomes a failure result with a title and message.
        return if (status != WebServiceException.ErrorStatus.SUCCESS && status != WebServiceException.ErrorStatus.CANCELLED) {
            val title = Platform.getInstance().getString(R.string.failed_to_download_file_title)
            val message = when (status) {
                // A locked target gets its own message; every other status gets a generic one
                // naming the status and the remote URL.
                WebServiceException.ErrorStatus.FILE_ALREADY_OPENED ->
                    Platform.getInstance().getString(R.string.er_file_opened_in_another_app)
                else ->
                    Platform.getInstance().getString(R.string.failed_to_download_file, status.toString(), remoteUrl)
            }

            // The packed UiMessage is the result value, and the title and message are also passed
            // on their own.
            SimpleTaskResult(end, status, UiMessage(title, message).packToString(), title, message)
        } else {
            SimpleTaskResult(end, status, localFile.path)
        }
    }

    private fun moveFile(): WebServiceException.ErrorStatus {
        var status: WebServiceException.ErrorStatus? = null
        var moveOk = false
        var isFileAlreadyOpened = false
        // On JavaFX the FileUtils move can report a locked target; elsewhere File.renameTo only
        // returns true or false. A null move status leaves moveOk false.
        if (Platform.getInstance().platformName == Platform.PlatformName.JavaFX) {
            val moveStatus = FileUtils.getInstance().moveFileWithStatus(localTmpFile, localFile)
            if (moveStatus != null) {
                when (moveStatus) {
                    FileUtils.FileMoveStatus.MOVED -> {
                        moveOk = true
                    }
                    FileUtils.FileMoveStatus.FILE_LOCKED -> {
                        isFileAlreadyOpened = true
                    }
                    FileUtils.FileMoveStatus.ERROR -> {
                        moveOk = false
                    }
                }
            }
        } else {
            moveOk = localTmpFile.renameTo(localFile)
        }

        // Outcomes: moved gives SUCCESS, locked gives FILE_ALREADY_OPENED, and anything else is
        // logged and gives UNKNOWN.
        if (!moveOk && !isFileAlreadyOpened) {
            LogUtils.e("Error after download moving '$localTmpFile' to '$localFile'")
            status = WebServiceException.ErrorStatus.UNKNOWN
        } else {
            status = if (isFileAlreadyOpened) WebServiceException.ErrorStatus.FILE_ALREADY_OPENED else WebServiceException.ErrorStatus.SUCCESS
        }
        return status
    }

    private val streamProgressTracker = object : StreamProgressTracker() {
        // totalBytes stays at 1,000,000 until a downloader calls setTotalBytes; startBytes counts
        // bytes that were already present before this download.
        private var totalBytes = 1_000_000L
        private var lastByteCount = 0L
        private var startBytes = 0L

        override fun setStartBytes(numberBytes: Long) { startBytes = numberBytes }
        override fun setTotalBytes(numberBytes: Long) { totalBytes = numberBytes }

        override fun postProgress(byteCount: Long) {
            // Publishes only after more than 1,000,000 new bytes. Starting from 0, a count of
            // 1,500,000 publishes; a following count of 2,000,000 does not, because the gap is
            // 500,000.
            if (byteCount - lastByteCount > 1_000_000L) {
                lastByteCount = byteCount
                // When the count passes the total, the total is doubled from the count so the
                // percentage stays below 100. With the default total, a count of 1,200,000 sets
                // the total to 2,400,000 and gives 50%.
                if (byteCount > totalBytes) totalBytes = byteCount * 2L
                // Bytes already present are included. With start 3,000,000, count 2,000,001 and
                // total 10,000,000, this gives 5,000,001 × 100 / 10,000,000 = 50%.
                val percentProgress = ((startBytes + byteCount) * 100L / totalBytes).toInt()
                _publishProgress(Task.TaskProgress(null, baseContext.getString(R.string.artifact_download_message_with_progress,
                        this@AsyncFileDownloadTask.localFile.name, percentProgress), percentProgress))
            }
        }

        // The suspend downloader passes a ready percentage; zero or negative values are not
        // published.
        override fun postSuspendProgress(percentProgress: Int) {
            if (percentProgress > 0) {
                _publishProgress(Task.TaskProgress(null, baseContext.getString(R.string.arcgis_download_geodatabase_progress_percentage,
                        percentProgress), percentProgress))
            }
        }
    }
}
