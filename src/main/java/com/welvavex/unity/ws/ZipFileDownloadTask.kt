package com.welvavex.unity.ws

import com.welvavex.common.db.DataStoreException
import com.welvavex.common.db.NamedDatabaseHelper
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.model.config.Artifact
import com.welvavex.unity.model.config.ArtifactType.Type
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task.TaskProgress
import com.welvavex.util.android.task.TaskIdGenerator
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.AsyncFileDownloadTask
import com.welvavex.util.android.ws.WebServiceException.ErrorStatus
import com.welvavex.util.zip.JavaZipEntryAdapter
import com.welvavex.util.zip.JavaZipFileAdapter
import com.welvavex.util.zip.NativeZipEntryAdapter
import com.welvavex.util.zip.NativeZipFileAdapter
import com.welvavex.util.zip.ZipEntryAdapter
import com.welvavex.util.zip.ZipFileAdapter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Enumeration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Standard task for downloading servicestore artifacts.
 *
 * Since artifacts are downloaded as a zip file, this task encapsulates the unzip logic for extracting the contents from downloaded artifacts.
 */
open class ZipFileDownloadTask(
        taskName: String?,
        taskIdGenerator: TaskIdGenerator?,
        taskResultStore: TaskResultStore<SimpleTaskResult>?,
        protected val artifact: Artifact,
        remoteUrl: String?,
        localDir: String,
        queryParams: Map<String, String>?,
        credentials: Credentials?)
    : AsyncFileDownloadTask(taskName, taskIdGenerator, taskResultStore, remoteUrl,
    localDir, artifact.fileName + ".zip", queryParams, credentials, artifact.size) {
    override suspend fun runSuspendTask(coroutineScope: CoroutineScope): SimpleTaskResult? {
        val taskResult = super.runSuspendTask(coroutineScope)
        // If the scope was cancelled while downloading, nothing is unzipped and CANCELLED is
        // returned instead of the download result.
        return if (coroutineScope.isActive) {
            processTaskResult(taskResult)
        } else {
            SimpleTaskResult.CANCELLED
        }
    }

    /**
     * The blocking path has no cancellation check here; cancellation during extraction is still
     * caught by isCancelled inside unzipWithAdapter.
     */
    override fun runTask(): SimpleTaskResult? {
        val taskResult = super.runTask()
        return processTaskResult(taskResult)
    }

    fun processTaskResult(taskResult: SimpleTaskResult?): SimpleTaskResult? {
        //Process the downloaded zip file
        var status = ErrorStatus.SUCCESS
        var titleResId: Int? = null
        var messageResId: Int? = null
        // A null or error result is returned unchanged at the end, so no files are touched when
        // the download itself failed.
        if (taskResult != null && !taskResult.isError) {
            val downloadedFile = File(taskResult.payload)
            //Verify downloaded file size
            if (artifact.size > 0 && downloadedFile.length() != artifact.size) {
                LogUtils.i("Processing task result for artifact: " + artifact.getId() + ' ' + Thread.currentThread().name)
                LogUtils.e("Downloaded geodatabase zip file is not expected size: " + downloadedFile.length() + " expected: " + artifact.size)
                status = ErrorStatus.FAILURE
                titleResId = R.string.er_artifact_download_mismatch_title
                messageResId = R.string.er_artifact_download_mismatch
            }
            val targetFile = targetFile
            val targetParent = targetFile.parentFile
            if (!targetParent.exists()) { //Ensure the target directory exists
                if (!targetParent.mkdirs()) {
                    LogUtils.e("Unable to create geodatabase download directory: " + targetParent.path)
                    status = ErrorStatus.FAILURE
                }
            }
            //Delete any existing geodatabase
            if (status === ErrorStatus.SUCCESS && targetFile.exists()) {
                if (!targetFile.delete()) {
                    LogUtils.e("Failed to delete offline geodatabase: " + targetFile.path)
                    status = ErrorStatus.FAILURE
                }
            }
            if (artifact.artifactType === Type.Replica) {
                //Make sure any open replica geodatabases are closed (so that they can be overwritten if necessary)
                NamedDatabaseHelper.closeAll()
            }
            //Delete any older downloaded geodatabase artifact files
            if (status === ErrorStatus.SUCCESS) {
                artifact.deleteOlderArtifacts(targetParent)
            }
            // Extraction runs only if every step above left status at SUCCESS.
            if (status === ErrorStatus.SUCCESS) {
                _publishProgress(TaskProgress(baseContext.getString(R.string.artifact_extracting_message, ""), 0))
                // Extracting to "<name>.tmp" and renaming afterwards keeps a partly written file
                // from ever sitting at the target path.
                val tmpFile = File(targetFile.parent, targetFile.name + ".tmp")
                if (tmpFile.exists()) {
                    if (!tmpFile.delete()) {
                        LogUtils.e("Failed to delete temporary offline geodatabase: " + tmpFile.path)
                        status = ErrorStatus.FAILURE
                    }
                }
                if (status === ErrorStatus.SUCCESS) {
                    try {
                        // The native adapter is tried first. On IOException the Java adapter
                        // writes the same tmp file again, and FileOutputStream truncates whatever
                        // the first attempt left.
                        NativeZipFileAdapter(downloadedFile).use { zipFile -> status = unzipWithAdapter(zipFile, tmpFile) }
                    } catch (ioe: IOException) {
                        LogUtils.e("Failed to unzip using native ZipFile, trying plain Java ZipFile: " + downloadedFile.name, ioe)
                        try {
                            JavaZipFileAdapter(downloadedFile).use { zipFileAdapter ->
                                status = unzipWithAdapter(zipFileAdapter, tmpFile)
                                LogUtils.i("Zip file successfully extracted! " + downloadedFile.name)
                            }
                        } catch (ioe1: IOException) {
                            LogUtils.e("Error unzipping file: " + downloadedFile.name, ioe1)
                            status = ErrorStatus.FAILURE
                        }
                    }
                    if (status == ErrorStatus.SUCCESS) {
                        if (!tmpFile.renameTo(targetFile)) {
                            LogUtils.e("Failed to rename unzipped artifact [" + tmpFile.path + "] to target: [" + targetFile.path + ']')
                            status = ErrorStatus.FAILURE
                        }
                        if (!downloadedFile.delete()) {
                            LogUtils.w("Failed to delete downloaded zip file: " + downloadedFile.path)
                        }

                        //Update artifact status
                        if (status == ErrorStatus.SUCCESS) {
                            artifact.setStatus(Artifact.Status.Installed)
                            try {
                                artifact.update(false)
                            } catch (dse: DataStoreException) {
                                LogUtils.e("Error updating artifact status: " + downloadedFile.name + ": " + dse.message, dse)
                                status = ErrorStatus.FAILURE
                            }
                        }
                    }
                }
            }
            // The title and message resources are only ever set for a size mismatch. The payload
            // is still the path of the downloaded zip.
            return SimpleTaskResult(Date(), status, taskResult.payload, titleResId, messageResId)
        }
        return taskResult
    }

    @Throws(IOException::class)
    private fun unzipWithAdapter(zipFile: ZipFileAdapter<*>, tmpFile: File): ErrorStatus {
        var status = ErrorStatus.SUCCESS
        //Zip file should only contain 1 file: our geodatabase file
        //If the zip file is empty, this will fail.
        if (zipFile.size() < 1) {
            LogUtils.e("Unexpected number of files in downloaded geodatabase artifact, expected 1, got: ${zipFile.size()}")
            status = ErrorStatus.FAILURE
        } else {
            if (zipFile.size() > 1) {
                //TODO: we're only handling one entry; need to decide in
                // the future if we want to handle multiple entries. Possibly from the manifest?
                LogUtils.w("Unexpected number of files in downloaded zip artifact, expected 1, got: ${zipFile.size()}")
            }
            var zipEntry: ZipEntryAdapter<*>? = null
            val entries: Enumeration<*> = zipFile.entries()
            while (entries.hasMoreElements()) {
                // The first non-directory entry wins. If every entry is a directory, zipEntry
                // stays null and the branch below reports FAILURE.
                val dze = entries.nextElement() as ZipEntryAdapter<*>
                //Directory entries are skipped - for instance, Windows 7's "Send To => Compressed Folder" creates an 'empty' zip file with a single directory entry
                if (!dze.isDirectory) {
                    zipEntry = dze
                    break
                }
            }
            //Zip entry cannot be a directory and also contain the geodatabase file...
            if (zipEntry != null) {
                val zipEntry1 = zipEntry
                //We know the size of the entry, and once we extract the file, we know the actual file size
                //Display progress in terms of how much has been extracted, with this loop writing it to disk
                //using FileUtils.copy() would do the job but we wouldn't be able to track/report the extracting progress
                _publishProgress(TaskProgress(baseContext.getString(R.string.artifact_extracting_message, zipEntry1.name), baseContext.getString(R.string.artifact_extracting_message_with_progress,
                        zipEntry1.name, 0), 0))
                val uncompressedSize = zipEntry1.size
                //Unzip the downloaded zip file
                @Suppress("UNCHECKED_CAST") val inputStream = if (zipFile is NativeZipFileAdapter) zipFile.getInputStream(zipEntry1 as NativeZipEntryAdapter) else (zipFile as JavaZipFileAdapter).getInputStream(zipEntry1 as JavaZipEntryAdapter)
                inputStream.use { inStream ->
                    FileOutputStream(tmpFile).use { outputStream ->
                        var bytesRead: Int
                        val buffer = ByteArray(16384)
                        // With a 16384-byte buffer, the first update comes after 62 reads: 61 *
                        // 16384 = 999,424 is not over the limit, but 62 * 16384 = 1,015,808 is.
                        // For a 50,000,000-byte entry that reports 1,015,808 * 100 / 50,000,000 =
                        // 2 percent, using integer division.
                        val divByMillion: Long = 1000000 //Minimum number of bytes between progress updates
                        var currentCount = 0L
                        var lastProgressCount = 0L
                        while (inStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            currentCount += bytesRead.toLong()

                            //Publish progress roughly every million bytes extracted
                            if (currentCount - lastProgressCount > divByMillion) {
                                // Cancellation is only checked at progress points, so close to a
                                // million more bytes can be written after cancel. Breaking still
                                // closes both streams through use.
                                if (isCancelled) {
                                    break
                                }
                                lastProgressCount = currentCount
                                val percentComplete = (currentCount * 100 / uncompressedSize).toInt()
                                _publishProgress(TaskProgress(
                                        baseContext.getString(R.string.artifact_extracting_message, zipEntry1.name),
                                        baseContext.getString(R.string.artifact_extracting_message_with_progress, zipEntry1.name, percentComplete), percentComplete))
                            }
                        }
                    }
                }
                //If we canceled the extraction, then we need to delete our tmp file created above
                if (isCancelled) {
                    if (!tmpFile.delete()) {
                        LogUtils.e("Failed to delete tmp file after task cancelled. [" + tmpFile.path + ']')
                    }
                    // CANCELLED differs from SUCCESS, so processTaskResult skips the rename and
                    // the artifact status update.
                    status = ErrorStatus.CANCELLED
                }
            } else {
                LogUtils.e("Unable to find file in zip file (empty or only directories): " + zipFile.size())
                status = ErrorStatus.FAILURE
            }
        }
        return status
    }

    /**
     * The target name is the artifact file name without the ".zip" suffix that the download file
     * gets. So the zip and the extracted file never share a path in localDirectory.
     */
    private val targetFile: File
        get() = File(localDirectory, artifact.fileName)
}
