/*
 * Supplies the Telog-specific pieces that BaseAttachmentUploadTask calls for. The upload and
 * delete URLs are built from the TELOG_DHS_TWA_URL global parameter. The pending attachments are
 * narrowed to Telog files, and a RestTemplate is built from the credentials. notifyUnity does not
 * contact a server; it only records the local attachment as synced.
 */
package com.welvavex.util.android.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.util.android.task.SimpleTaskResult
import org.springframework.http.HttpStatus
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestTemplate

class TelogAttachmentUploadTask(remoteAttachmentIdsToDelete: Map<Long, List<AttachmentData>>) :
    BaseAttachmentUploadTask("Telog Attachment Upload", remoteAttachmentIdsToDelete) {

    @Throws(Exception::class)
    override fun getUploadUrl(credentials: Credentials?, baseUrl: String?, attachment: AttachmentFile): String {
        // The base URL is read from the global parameters on each call, so a changed parameter
        // applies to the next upload. The attachment's globalId picks the server document whose
        // data is uploaded.
        val url =
            ConfigData.getGlobalParameter(false, null, "TELOG_DHS_TWA_URL")?.`val`
        return "$url/api/sitedocuments/${attachment.globalId}/data"
    }

    override fun getDeleteUrlTemplate(): String {
        val url =
            ConfigData.getGlobalParameter(false, null, "TELOG_DHS_TWA_URL")?.`val`
        // "{globalId}" stays as an unexpanded placeholder in the returned template.
        return "$url/api/sitedocuments/{globalId}"
    }

    override fun getPendingUploadAttachments(): List<AttachmentFile> {
        val list = AttachmentFile.findPendingUpload()
        val iterator = list.iterator()
        // Filters in place through the iterator, so removal during the walk raises no
        // ConcurrentModificationException. The list returned is the same one findPendingUpload
        // gave, minus files that are not Telog attachment files.
        while (iterator.hasNext()) {
            val file = iterator.next()
            if (!BaseAttachmentUploadTask.isTelogAttachmentFile(file)) {
                iterator.remove()
            }
        }
        return list
    }

    override fun createUploadRestTemplate(credentials: Credentials?): RestTemplate {
        return HttpWebServiceTask.getRestTemplate(
            credentials,
            null,
            10000,
            120000
        )
    }

    override fun notifyUnity(attachmentFile: AttachmentFile): SimpleTaskResult {
        // Only the local attachment record is marked as notified
        LogUtils.i("Attachment uploaded, notifying Unity...")
        try {
            // The status is set before save() so that the stored record carries SYNCED. A 404
            // HttpClientErrorException reaching this handler is treated as success; any other
            // status is rethrown.
            attachmentFile.unityNotifiedStatus = AttachmentData.SyncStatus.SYNCED
            attachmentFile.save()
            return SimpleTaskResult.SUCCESS
        } catch (hce: HttpClientErrorException) {
            when (hce.statusCode) {
                HttpStatus.NOT_FOUND -> {
                    LogUtils.e(
                        "Ignoring 404 from server trying to notify it about attachment (see UA-1366): $attachmentFile"
                    )
                    return SimpleTaskResult.SUCCESS
                }
                else -> throw hce
            }
        }
    }
}
