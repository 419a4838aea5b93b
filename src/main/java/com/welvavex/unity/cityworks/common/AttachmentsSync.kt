/*
 * Sends locally pending attachments to Cityworks and turns Cityworks attachment lists into local
 * attachment metadata. The push first deletes inactive or resync-required attachments on the
 * server. It then groups pending records by their form id and uploads each file to the inspection,
 * work order or service request endpoint that CityworksConfig picks for the item. Signature files
 * are renamed to a Cityworks signature name before upload, and their local entries are dropped
 * after success; other records take the server id and a synced status. The three convert functions
 * fill a caller-owned list with entries missing locally and prune the caller's delete list, and
 * storeAttachmentsInDb then saves that list.
 */
package com.welvavex.unity.cityworks.common

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.attachment.InspAttachment
import com.welvavex.cityworks.api.models.attachment.ServiceRequestAttachment
import com.welvavex.cityworks.api.models.attachment.WOAttachment
import com.welvavex.common.Platform
import com.welvavex.common.db.DataStoreException
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentDataUtils
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.AvailableAttachmentJson
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ws.SyncServiceKt
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.SyncTaskResult
import com.welvavex.util.android.ws.BaseAttachmentUploadTask
import com.welvavex.util.android.ws.WebServiceException
import java.io.File
import java.util.Date

/**
 * Holds no mutable state; the signature prefix is the only value its methods share.
 */
object AttachmentsSync {
    /**
     * Base of every renamed signature: externalId 42 and extension png give
     * InspectionSignature42.png.
     */
    private const val CITYWORKS_SIGNATURE_PREFIX = "InspectionSignature"
    /**
     * Returns SUCCESS when the inspection classification is missing and FAILURE when any exception
     * escapes. A failed response for one attachment is not an error; that attachment just stays
     * pending for a later run.
     */
    suspend fun cityworksAttachmentPush(
        cityworksAPI: CityworksAPI
    ): SimpleTaskResult {
        // Without a CWI classification nothing is deleted or uploaded, and the sync still counts
        // as successful.
        val inspectionClassification = DomainItemClassification
            .findByShortCode(
                false,
                DomainItemClassification.ShortCodes.CWI.name
            ) ?: return SyncTaskResult(
            Date(),
            WebServiceException.ErrorStatus.SUCCESS
        )
        // Any exception is logged and stops the remaining uploads; the method then returns
        // FAILURE.
        try {
            // Deletion runs before any upload and inside the same try, so an exception thrown
            // while deleting skips every upload.
            deleteCityworksAttachments(cityworksAPI)
            val attachmentsToAdd =
                AttachmentData.findAttachmentsPendingSync()
            // Grouping by form id means each domain item and its completed attachments are looked
            // up once, not once per attachment.
            val domainItemIdToAttachmentData = attachmentsToAdd.groupBy { it.formId }


            // The count covers every pending attachment, including those skipped below for a
            // missing or non-activity item.
            LogUtils.i("Uploading Inspection attachments total size - ${attachmentsToAdd.size}")
            domainItemIdToAttachmentData.forEach { (domainItemId, attachments) ->
                val domainItem = DomainItem.findById(domainItemId)
                // Feeds only the signature name collision check; it is empty when the domain item
                // is not found.
                val existingDomainItemAttachments =
                    domainItem?.let {
                        AttachmentData.findByFormIdAndStatusAndActive(
                            it.id,
                            BaseDomainItem.Status.COMPLETE
                        )?.toList() ?: emptyList()
                    }
                        ?: emptyList()
                // Attachments whose domain item is missing, or whose source is not a Cityworks
                // activity, are left untouched and stay pending.
                attachments.forEach { attachment ->
                    domainItem?.let { item ->

                        if (BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY == ConfigData.getWorkOrderTypeSource(
                                item.workOrderTypeId
                            )
                        ) {
                            // Only the content type from this record is sent; the bytes come from
                            // the file path stored on the attachment.
                            val attachmentFile =
                                AttachmentFile.findByGlobalId(attachment.fileGlobalId)
                            var file = File(attachment.filename)
                            // Keeps the pre-rename path so the finally block below can restore it.
                            val originalFile = file
                            // A null result means the file is not a signature or the rename
                            // failed, and the original file is uploaded unchanged.
                            file = getRenamedFileIfSignature(
                                item,
                                existingDomainItemAttachments,
                                file
                            )
                                ?: file
                            // Becomes true only after a successful response with a non-null value,
                            // and it drives the restore in the finally block.
                            var uploaded = false
                            try {
                                // The endpoint depends on this second source lookup; any other
                                // source makes no call and leaves the attachment pending.
                                when (CityworksConfig.getWorkOrderTypeSource(item.workOrderTypeId)) {
                                    BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION -> {
                                        // The inspection id comes from externalId.toInt(). A
                                        // non-numeric value throws NumberFormatException, which
                                        // reaches the outer catch, stops every remaining upload
                                        // and yields FAILURE.
                                        val response = cityworksAPI.addInspectionAttachment(
                                            item.externalId.toInt(),
                                            file,
                                            attachmentFile.contentType
                                        )
                                        val inspectionAttachment = response.value
                                        if (response.isSuccess && inspectionAttachment != null) {
                                            LogUtils.i("Uploaded Inspection attachment - ${item.externalId} path - ${file.absolutePath}")
                                            // The server returns a path, and only the part after
                                            // the last backslash is stored: "dir\\a.jpg" becomes
                                            // "a.jpg", and a value without a backslash is kept
                                            // whole.
                                            updateAttachmentDataAndFile(
                                                attachment,
                                                attachmentFile,
                                                inspectionAttachment.id.toString(),
                                                inspectionAttachment.attachment?.substringAfterLast("\\")
                                            )
                                            uploaded = true
                                        }
                                    }

                                    BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER -> {
                                        // A null or non-numeric external item id is sent as 0 here
                                        // instead of throwing.
                                        val response = cityworksAPI.addWorkOrderAttachment(
                                            item.externalDomainItemId?.toLongOrNull() ?: 0,
                                            file,
                                            attachmentFile.contentType
                                        )
                                        val workorderAttachment = response.value
                                        if (response.isSuccess && workorderAttachment != null) {
                                            LogUtils.i("Uploaded WorkOrder attachment - ${item.externalId} path - ${file.absolutePath}")
                                            updateAttachmentDataAndFile(
                                                attachment,
                                                attachmentFile,
                                                workorderAttachment.id.toString(),
                                                workorderAttachment.attachment?.substringAfterLast("\\")
                                            )
                                            uploaded = true
                                        }
                                    }

                                    BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST -> {
                                        // As with work orders, the id falls back to 0 when it is
                                        // null or not an Int.
                                        val response = cityworksAPI.addServiceRequestAttachments(
                                            item.externalDomainItemId?.toIntOrNull() ?: 0,
                                            file,
                                            attachmentFile.contentType
                                        )
                                        val serviceRequestAttachment = response.value
                                        if (response.isSuccess && serviceRequestAttachment != null) {
                                            LogUtils.i("Uploaded ServiceRequest attachment - ${item.externalId} path - ${file.absolutePath}")
                                            updateAttachmentDataAndFile(
                                                attachment,
                                                attachmentFile,
                                                serviceRequestAttachment.id.toString(),
                                                serviceRequestAttachment.attachment?.substringAfterLast("\\")
                                            )
                                            uploaded = true
                                        }
                                    }

                                    else -> {}
                                }
                            } finally {
                                // A renamed signature that was not uploaded gets its original
                                // name back so its record still points to it.
                                if (!uploaded && file != originalFile) {
                                    file.renameTo(originalFile)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only the message is logged; uploads already finished before the exception keep their
            // updated local records.
            LogUtils.e("Error While uploading attachment to Cityworks - ${e.message}")
            return SyncTaskResult(Date(), WebServiceException.ErrorStatus.FAILURE)
        }
        return SyncTaskResult(Date(), WebServiceException.ErrorStatus.SUCCESS)
    }

    // Renames a signature file to a unique Cityworks signature name; null if not a signature or rename failed
    private fun getRenamedFileIfSignature(
        domainItem: DomainItem,
        domainItemAttachments: List<AttachmentData>,
        file: File
    ): File? {
        // Only files whose on-disk name starts with "sig_" are renamed; every other file gives
        // null.
        if (file.name.startsWith("sig_")) {
            // Collisions are checked against the names of this item's completed active
            // attachments, not against files on disk.
            val existingAttachmentNames = domainItemAttachments.map { it.attachmentFile.name }
            var newName = "$CITYWORKS_SIGNATURE_PREFIX${domainItem.externalId}.${file.extension}"
            // If InspectionSignature42.png is taken, the loop tries "InspectionSignature42
            // (1).png" up to "(100)". When all of these are taken, newName stays the base name.
            if (existingAttachmentNames.contains(newName)) {
                for (iteration in 1..100) {
                    val fileName =
                        "$CITYWORKS_SIGNATURE_PREFIX${domainItem.externalId} ($iteration).${file.extension}"
                    if (!existingAttachmentNames.contains(fileName)) {
                        newName = fileName
                        break
                    }
                }
            }
            // The new file is built in the same directory as the original, so the rename does not
            // move it.
            var newFileName = file.parent + "/" + newName
            // The path is joined with "/" and then switched to backslashes on Windows, so all
            // separators match.
            if (Platform.isWindows()) {
                newFileName = newFileName.replace("/", "\\")
            }
            val newFile = File(newFileName)
            // On failure the error is logged and null is returned, so the caller uploads the file
            // under its original name.
            if (file.renameTo(newFile)) {
                return newFile
            } else {
                LogUtils.e("Failed to rename the Cityworks Signature File - ${file.name}")
            }
        }

        return null
    }

    /**
     * Called only after a successful upload, with the server's attachment id and its file name
     * stripped of any path.
     */
    private fun updateAttachmentDataAndFile(
        attachment: AttachmentData,
        attachmentFile: AttachmentFile,
        globalId: String,
        attachmentName: String?
    ) {
        // Matches "sig_" anywhere in the stored file name, whereas the rename check tests only the
        // start of the name on disk. Signature entries are removed from the local database rather
        // than marked as synced.
        if (attachmentFile.name.contains("sig_")) {
            AttachmentDataUtils.removeAttachmentEntriesFromDatabase(listOf(attachmentFile.globalId))
        } else {
            attachmentFile.apply {
                this.globalId = globalId
                unityNotifiedStatus = AttachmentData.SyncStatus.SYNCED
                name = attachmentName
                // Receives attachment.fileGlobalId while it still holds the old id, because
                // updateFileGlobalId runs only afterwards. Swapping the two blocks would pass the
                // new id instead.
                updateCityworksAttachmentFile(attachment.fileGlobalId)
            }
            // The data record is pointed at the server id and marked synced, which keeps it out of
            // the next pending query.
            attachment.apply {
                updateFileGlobalId(globalId)
                unityNotifiedStatus = AttachmentData.SyncStatus.SYNCED
                this.attachmentFile
                updatedCityworksAttachmentData()
            }
        }
    }

    /**
     * Sends one batch delete per Cityworks source that has ids. Failed responses are only logged,
     * and no local record is changed here.
     */
    private suspend fun deleteCityworksAttachments(cityworksAPI: CityworksAPI) {
        // Must be a mutable list, because resync-required records are appended to it below.
        val inactiveAttachments =
            AttachmentData.findInactive(BaseDomainItem.Status.COMPLETE)

        val modifiedAttachmentFiles = AttachmentFile.findPendingUpload()
        if (modifiedAttachmentFiles.isNotEmpty()) {
            // Selects Cityworks files with an unsynced upload that also need a resync; their
            // records join the delete set so the stale server copy is removed.
            val inspAttachmentsFilePendingSync = modifiedAttachmentFiles.filter {
                BaseAttachmentUploadTask.isCityworksAttachmentFile(it) &&
                        it.uploaded == AttachmentData.SyncStatus.UNSYNCED &&
                        it.unityNotifiedStatus == AttachmentData.SyncStatus.RESYNC_REQUIRED
            }
            val modifiedAttachmentFilesGlobalIds =
                inspAttachmentsFilePendingSync.map { attachmentFile -> attachmentFile.globalId }
            // A null result adds nothing, and only the inactive records are then deleted.
            val modifiedDataGlobalIds =
                AttachmentDataUtils.findByGlobalIds(modifiedAttachmentFilesGlobalIds)
            modifiedDataGlobalIds?.let {
                inactiveAttachments.addAll(it)
            }
        }
        if (!inactiveAttachments.isNullOrEmpty()) {
            val inspectionAttachmentsGlobalIdsToDelete = mutableListOf<Int>()
            val workOrderAttachmentsGlobalIdsToDelete = mutableListOf<Int>()
            val srAttachmentsGlobalIdsToDelete = mutableListOf<Int>()
            inactiveAttachments.forEach {
                val domainItem = DomainItem.findById(it.formId)
                domainItem?.let { item ->
                    val globalId = it.fileGlobalId.toIntOrNull()
                    globalId?.let { id ->
                        when (CityworksConfig.getWorkOrderTypeSource(item.workOrderTypeId)) {
                            BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION -> {
                                inspectionAttachmentsGlobalIdsToDelete.add(id)
                            }

                            BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER -> {
                                workOrderAttachmentsGlobalIdsToDelete.add(id)
                            }

                            BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST -> {
                                srAttachmentsGlobalIdsToDelete.add(id)
                            }

                            else -> {
                                // do Nothing
                            }
                        }
                    }
                }
            }
            // An inspection list is sent only when it has ids, so no call is made for an empty
            // batch.
            if (inspectionAttachmentsGlobalIdsToDelete.isNotEmpty()) {
                val deleteAttachmentResponse =
                    cityworksAPI.deleteInspectionAttachment(inspectionAttachmentsGlobalIdsToDelete)
                // Success needs both a successful response and a non-empty returned value; an
                // empty value is logged as a failure.
                if (deleteAttachmentResponse.isSuccess &&
                    !deleteAttachmentResponse.value.isNullOrEmpty()
                ) {
                    LogUtils.i(
                        "Inactive Inspections Attachment deleted Successfully. Deleted Attachments: $inspectionAttachmentsGlobalIdsToDelete"
                    )
                } else {
                    LogUtils.e("Failed to delete Inspections Attachments : $inspectionAttachmentsGlobalIdsToDelete")
                }
            }
            // Handled like the inspection batch, but sent to the work order delete endpoint.
            if (workOrderAttachmentsGlobalIdsToDelete.isNotEmpty()) {
                val deleteAttachmentResponse =
                    cityworksAPI.deleteWorkOrderAttachments(workOrderAttachmentsGlobalIdsToDelete)
                if (deleteAttachmentResponse.isSuccess &&
                    !deleteAttachmentResponse.value.isNullOrEmpty()
                ) {
                    LogUtils.i(
                        "Inactive WorkOrder Attachment deleted Successfully. Deleted Attachments: $workOrderAttachmentsGlobalIdsToDelete"
                    )
                } else {
                    LogUtils.e("Failed to delete WorkOrder Attachments : $workOrderAttachmentsGlobalIdsToDelete")
                }
            }
            // Handled like the inspection batch, but sent to the service request delete endpoint.
            if (srAttachmentsGlobalIdsToDelete.isNotEmpty()) {
                val deleteAttachmentResponse =
                    cityworksAPI.deleteServiceRequestAttachments(srAttachmentsGlobalIdsToDelete)
                if (deleteAttachmentResponse.isSuccess &&
                    !deleteAttachmentResponse.value.isNullOrEmpty()
                ) {
                    LogUtils.i(
                        "Inactive ServiceRequest Attachment deleted Successfully. Deleted Attachments: $srAttachmentsGlobalIdsToDelete"
                    )
                } else {
                    LogUtils.e("Failed to delete ServiceRequest Attachments : $srAttachmentsGlobalIdsToDelete")
                }
            }
        }
    }

    /**
     * Mutates both caller lists. availableAttachments gains entries for server attachments that
     * are missing or incomplete locally. attachmentsToDelete loses every id this server list still
     * holds, so afterwards it keeps only ids absent from the server here.
     */
    fun convertInspectionAttachmentsToAttachmentJson(
        availableAttachments: MutableList<AvailableAttachmentJson>,
        inspectionAttachments: List<InspAttachment>,
        attachmentsToDelete: MutableList<String>
    ) {
        val commonAttachmentIdsInLocalAndServer = mutableListOf<String>()
        // Server entries with a null attachment name are ignored entirely, so their ids are never
        // pruned from attachmentsToDelete.
        inspectionAttachments.forEach { attachment ->
            attachment.attachment?.let { fileName ->
                val fileNameWithExtension = fileName.substringAfterLast("\\")
                // Ids found on the server are collected first and removed from attachmentsToDelete
                // after the loop.
                attachment.id.toString().let { attachmentId ->
                    if (attachmentsToDelete.isNotEmpty() && attachmentsToDelete.contains(
                            attachmentId
                        )
                    ) {
                        commonAttachmentIdsInLocalAndServer.add(attachmentId)
                    }
                    val attachmentData = AttachmentData.findByGlobalId(attachmentId)
                    // The entry is skipped only when a local record has the same id and name and a
                    // size above zero. A renamed file or a zero-size record is queued again.
                    if (attachmentData != null && attachmentData.attachmentFile.name == fileNameWithExtension && attachmentData.attachmentFile.size > 0) {
                        LogUtils.d("Cityworks Inspection AttachmentMetaData already available in DB - $attachmentId FileName- $fileNameWithExtension")
                    } else {
                        // Content type and size are placeholders, and relatedId is the inspection
                        // id or -1 when it is absent.
                        availableAttachments.add(
                            AvailableAttachmentJson().apply {
                                name = fileNameWithExtension
                                globalId = attachment.id.toString()
                                contentType = ""
                                size = 0
                                relatedId = attachment.inspectionId?.toLong() ?: -1
                                relatedFormDefinitionId = 0
                                relatedInternalAndroidId = 0
                                syncStatus = 3
                            }
                        )
                    }
                }
            }
        }
        // Removal happens once after the loop. When the delete list started empty, nothing was
        // collected and this does nothing.
        if (commonAttachmentIdsInLocalAndServer.isNotEmpty()) {
            attachmentsToDelete.removeAll(commonAttachmentIdsInLocalAndServer)
        }
    }

    /**
     * Works like the inspection version, except that relatedId is taken straight from
     * workOrderSid, again with -1 when it is null.
     */
    fun convertWorkOrderAttachmentsToAttachmentJson(
        availableAttachments: MutableList<AvailableAttachmentJson>,
        workOrderAttachments: List<WOAttachment>,
        attachmentsToDelete: MutableList<String>
    ) {
        val commonAttachmentIdsInLocalAndServer = mutableListOf<String>()
        workOrderAttachments.forEach { attachment ->
            attachment.attachment?.let { fileName ->
                val fileNameWithExtension = fileName.substringAfterLast("\\")
                attachment.id.toString().let { attachmentId ->
                    if (attachmentsToDelete.isNotEmpty() && attachmentsToDelete.contains(
                            attachmentId
                        )
                    ) {
                        commonAttachmentIdsInLocalAndServer.add(attachmentId)
                    }
                    val attachmentData = AttachmentData.findByGlobalId(attachmentId)
                    if (attachmentData != null && attachmentData.attachmentFile.name == fileNameWithExtension && attachmentData.attachmentFile.size > 0) {
                        LogUtils.d("Cityworks AttachmentMetaData already available in DB - $attachmentId FileName- $fileNameWithExtension")
                    } else {
                        availableAttachments.add(
                            AvailableAttachmentJson().apply {
                                name = fileNameWithExtension
                                globalId = attachment.id.toString()
                                contentType = ""
                                size = 0
                                // No numeric conversion is needed here, unlike the inspection and
                                // service request ids.
                                relatedId = attachment.workOrderSid ?: -1
                                relatedFormDefinitionId = 0
                                relatedInternalAndroidId = 0
                                syncStatus = 3
                            }
                        )
                    }
                }
            }
        }
        if (commonAttachmentIdsInLocalAndServer.isNotEmpty()) {
            attachmentsToDelete.removeAll(commonAttachmentIdsInLocalAndServer)
        }
    }

    /**
     * Works like the inspection version; relatedId comes from the service request's requestId
     * widened to Long, or -1.
     */
    fun convertSRAttachmentsToAttachmentJson(
        availableAttachments: MutableList<AvailableAttachmentJson>,
        attachments: List<ServiceRequestAttachment>,
        attachmentsToDelete: MutableList<String>
    ) {
        val commonAttachmentIdsInLocalAndServer = mutableListOf<String>()
        attachments.forEach { attachment ->
            attachment.attachment?.let { fileName ->
                val fileNameWithExtension = fileName.substringAfterLast("\\")
                attachment.id.toString().let { attachmentId ->
                    if (attachmentsToDelete.isNotEmpty() && attachmentsToDelete.contains(
                            attachmentId
                        )
                    ) {
                        commonAttachmentIdsInLocalAndServer.add(attachmentId)
                    }
                    val attachmentData = AttachmentData.findByGlobalId(attachmentId)
                    if (attachmentData != null && attachmentData.attachmentFile.name == fileNameWithExtension && attachmentData.attachmentFile.size > 0) {
                        LogUtils.d("Cityworks ServiceRequest AttachmentMetaData already available in DB - $attachmentId FileName- $fileNameWithExtension")
                    } else {
                        availableAttachments.add(
                            AvailableAttachmentJson().apply {
                                name = fileNameWithExtension
                                globalId = attachment.id.toString()
                                contentType = ""
                                size = 0
                                relatedId = attachment.requestId?.toLong() ?: -1
                                relatedFormDefinitionId = 0
                                relatedInternalAndroidId = 0
                                syncStatus = 3
                            }
                        )
                    }
                }
            }
        }
        if (commonAttachmentIdsInLocalAndServer.isNotEmpty()) {
            attachmentsToDelete.removeAll(commonAttachmentIdsInLocalAndServer)
        }
    }

    /**
     * Hands the whole list to the sync service in one call.
     */
    fun storeAttachmentsInDb(availableAttachments: List<AvailableAttachmentJson>) {
        try {
            SyncServiceKt
                .instance
                .storeAwsAttachmentMetaData(availableAttachments, false)
        } catch (iae: IllegalArgumentException) {
            LogUtils.e("Cityworks - Failed to save attachment from server: ${iae.message}", iae)
        } catch (e: DataStoreException) {
            LogUtils.e("Cityworks - Failed to save attachment: ${e.message}", e)
        }
    }
}
