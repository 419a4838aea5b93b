/*
 * Specializes BaseAttachmentDownloadTask by building each attachment's URL from a global
 * configuration parameter and passing credentials to the file download task.
 */
package com.welvavex.util.android.ws

import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.db.work.AttachmentFile

class TelogAttachmentDownloadTask : BaseAttachmentDownloadTask(
    "Telog Attachment Download"
) {

    override fun getDownloadUrl(
        credentials: Credentials?,
        attachmentStorageBaseUrl: String?,
        attachment: AttachmentFile
    ): String {
        // Put together the URL to the attachment
        val globalParameterData = ConfigData.getGlobalParameter(false, null, "TELOG_DHS_TWA_URL")
        // The URL is the parameter's value followed by /api/sitedocuments/, the attachment's
        // global id, and /data.
        return globalParameterData?.`val` + "/api/sitedocuments/" + attachment.globalId + "/data"
    }

    override fun prepareFileDownloadTask(
        fileDownloadTask: AsyncFileDownloadTask,
        credentials: Credentials?
    ) {
        // Pass the credentials on to the download task
        fileDownloadTask.credentials = credentials
    }
}
