/*
 * Declares attachment operations for inspections, service requests and work orders. Each kind can
 * be listed by parent ids, uploaded as one File with a format string, or deleted by attachment
 * ids. Every call is suspending and returns an Answer.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.attachment.InspAttachment
import com.welvavex.cityworks.api.models.attachment.ServiceRequestAttachment
import com.welvavex.cityworks.api.models.attachment.WOAttachment
import java.io.File

interface IAttachments {

    suspend fun inspectionAttachments(inspectionIds: List<Int>): Answer<List<InspAttachment>>
    suspend fun addInspectionAttachment(inspectionId: Int, file: File, fileFormat: String): Answer<InspAttachment>
    /**
     * Deletes take attachment ids, not parent ids, and yield a String rather than the deleted
     * records.
     */
    suspend fun deleteInspectionAttachments(attachmentIds: List<Int>): Answer<String>

    suspend fun serviceRequestAttachments(requestIds: List<Int>): Answer<List<ServiceRequestAttachment>>
    suspend fun deleteServiceRequestAttachments(attachmentIds: List<Int>): Answer<String>
    /**
     * Upload returns the single attachment record created for the given request id.
     */
    suspend fun addServiceRequestAttachment(requestId: Int, file: File, fileFormat: String): Answer<ServiceRequestAttachment>

    /**
     * Work orders are looked up here by String ids, while the upload below takes a Long work order
     * SID.
     */
    suspend fun workOrderAttachments(workOrderIds: List<String>): Answer<List<WOAttachment>>
    suspend fun addWorkOrderAttachments(workOrderSid: Long, file: File, fileFormat: String): Answer<WOAttachment>
    suspend fun deleteWorkOrderAttachments(attachmentIds: List<Int>): Answer<String>
}
