/*
 * Supplies the service-specific hooks that BaseAttachmentUploadTask calls to upload attachments to
 * the data server. The hooks filter which pending files are eligible, fetch a per-file upload URL,
 * build the upload RestTemplate, form the delete URL template, and report a finished upload back
 * to the server. All server addresses come from a base URL argument or from State's dataServerUrl.
 */
package com.welvavex.util.android.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.UploadUrl
import org.springframework.http.HttpStatus
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestTemplate

class AttachmentUploadTask(remoteAttachmentIdsToDelete: Map<Long, List<AttachmentData>>) :
    BaseAttachmentUploadTask("Attachment Upload", remoteAttachmentIdsToDelete) {
    /**
     * Fetches the upload URL from the service.
     */
    @Throws(Exception::class)
    override fun getUploadUrl(credentials: Credentials?, baseUrl: String?, attachment: AttachmentFile): String {
        LogUtils.i(
            String.format(
                "Fetching attachment upload URL from service: %1\$s file: %2\$s credentials: %3\$s",
                baseUrl, attachment.filename, credentials.toString()
            )
        )
        val restTemplate = HttpWebServiceTask.getRestTemplate(credentials, null, 10000, 120000)

        val messageConverter = MappingJackson2HttpMessageConverter(JsonUtils.getSharedObjectMapper())
        // Replaces every default converter with one Jackson converter built on the shared mapper,
        // so the response body is read as JSON into UploadUrl.
        restTemplate.setMessageConverters(listOf(messageConverter))
        // A slash is added only when missing, so base "svc" and "svc/" both give
        // "svc/{globalid}/uploadUrl?...". The placeholders are filled by position: globalId, name,
        // contentType, an empty description, then type.
        val url = baseUrl!! + (if (baseUrl.endsWith("/")) "" else "/") + "{globalid}/uploadUrl?" +
                "name={fileName}&contentType={contentType}&description={description}&type={type}"
        // The !! throws a NullPointerException if the server returns no body.
        val uploadUrl = restTemplate.getForObject(
            url,
            UploadUrl::class.java, attachment.globalId, attachment.name, attachment.contentType, "", attachment.type
        )!!
        // A body without a URL is turned into an exception, so no upload is attempted.
        if (uploadUrl.url == null) {
            LogUtils.w("Failed to retrieve upload URL.")
            throw Exception("Failed to retrieve upload URL.")
        }
        LogUtils.i(String.format("Fetching upload URL complete: %1\$s", uploadUrl.url))
        return uploadUrl.url!!
    }

    /**
     * Unlike getUploadUrl, no slash is inserted here, so dataServerUrl must already end with one.
     */
    override fun getDeleteUrlTemplate(): String =
        State.getInstance().dataServerUrl + "attachments/{globalId}?relatedId={relatedId}"

    override fun getPendingUploadAttachments(): MutableList<AttachmentFile>
        {
            // Don't try to upload CW or Telog attachments
            val attachmentFiles = AttachmentFile.findPendingUpload()
            // Removing through the iterator edits the returned list in place without a
            // ConcurrentModificationException.
            val iter = attachmentFiles.iterator()
            while (iter.hasNext()) {
                val attachmentFile = iter.next()
                if (BaseAttachmentUploadTask.isCityworksAttachmentFile(attachmentFile)
                    || BaseAttachmentUploadTask.isTelogAttachmentFile(attachmentFile)
                ) {
                    iter.remove()
                }
            }
            return attachmentFiles
        }

    override fun createUploadRestTemplate(credentials: Credentials?): RestTemplate {
        // The credentials argument is not used; only the two timeout values are passed.
        return HttpWebServiceTask.getRestTemplateForAttachments(10000, 120000)
    }

    override fun notifyUnity(attachmentFile: AttachmentFile): SimpleTaskResult {
        LogUtils.i("Attachment uploaded, notifying Unity...")
        try {
            val restTemplate = HttpWebServiceTask.getRestTemplate()
            val url = State.getInstance().dataServerUrl + "attachments/{globalId}/syncStatus"
            // The request body is the ordinal of SYNCED, and globalId fills the {globalId}
            // placeholder.
            restTemplate.put(url, AttachmentData.SyncStatus.SYNCED.ordinal, attachmentFile.globalId)

            // update item to indicate that unity has been notified
            attachmentFile.unityNotifiedStatus = AttachmentData.SyncStatus.SYNCED
            // The local status is saved only after the PUT returns, so a failed call leaves it
            // unchanged.
            attachmentFile.save()
        } catch (hcce: HttpClientErrorException) {
            // A 404 from the server is ignored; any other client error is rethrown
            if (hcce.statusCode === HttpStatus.NOT_FOUND) {
                // On a 404 the notified status is not saved, yet the method still returns SUCCESS.
                LogUtils.e("Ignoring 404 from server trying to notify it about attachment (see UA-1366): $attachmentFile")
            } else {
                throw hcce
            }
        }
        return SimpleTaskResult.SUCCESS
    }
}
