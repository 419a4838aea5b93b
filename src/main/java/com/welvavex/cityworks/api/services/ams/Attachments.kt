/*
 * Exposes attachment listing, upload and deletion for inspections, service requests and work
 * orders as suspend calls that return an Answer. Each method builds a JSON body from a string
 * template and gets a token from CityworksTokenManager keyed by service.baseUrl. List and delete
 * calls use a plain post, and add calls use a multipart post that carries the file and its format.
 * List and add calls decode the reply with a response serializer and unwrap its nested value.
 * Delete calls go through updateResponse and report only success or failure. Any failure passes
 * the response's errorCode and message through unchanged.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.attachment.InspAttachment
import com.welvavex.cityworks.api.models.attachment.ServiceRequestAttachment
import com.welvavex.cityworks.api.models.attachment.WOAttachment
import com.welvavex.cityworks.api.support.InspAddAttachmentResponse
import com.welvavex.cityworks.api.support.InspAttachmentResponse
import com.welvavex.cityworks.api.support.RequestAttachmentResponse
import com.welvavex.cityworks.api.support.ServiceRequestAddAttachmentResponse
import com.welvavex.cityworks.api.support.WorkOrderAddAttachmentResponse
import com.welvavex.cityworks.api.support.WorkOrderAttachmentResponse
import java.io.File

object Attachments: IAttachments {
    /**
     * All nine methods share this client, and its baseUrl also selects the token, so it must be
     * assigned before the first call or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var service: CityworksAPIService

    override suspend fun inspectionAttachments(inspectionIds: List<Int>): Answer<List<InspAttachment>> {
        // The id list is spliced in as whatever json() renders. The raw string template does no
        // escaping of its own.
        val data = """
            {
                "InspectionIds": ${inspectionIds.json()}
            }
        """.trimIndent()

        val endpoint = "services/Ams/Attachments/InspectionAttachments"
        // The token is looked up on every call rather than cached here, so token lifetime is left
        // to CityworksTokenManager.
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, InspAttachmentResponse.serializer())
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        // response.value is the decoded envelope and its value is the payload. If either is null,
        // the Elvis operator returns Answer(1, "Null Value Error") early instead of wrapping null
        // as a success.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun addInspectionAttachment(inspectionId: Int, file: File, fileFormat: String): Answer<InspAttachment> {
        // The Int id is written inside quotes, so it is sent as a JSON string. For example, 42
        // becomes "InspectionId":"42".
        val data = """
            {
                "InspectionId":"$inspectionId"
            }
        """.trimIndent()

        val format = fileFormat
        val endpoint = "services/Ams/Attachments/AddInspectionAttachment"
        // The multipart request carries the file, the caller's format string and the JSON body
        // together in one post.
        val request = service.makeMultipartPostRequest(endpoint, file, format, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, InspAddAttachmentResponse.serializer())
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        // This is the same null unwrap as the list calls, so an upload that decodes without a
        // payload yields error code 1.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun deleteInspectionAttachments(attachmentIds: List<Int>): Answer<String> {
        val data = """
            {
                "AttachmentIds":${attachmentIds.json()}
            }
        """.trimIndent()

        val endpoint = "services/Ams/Attachments/DeleteInspectionAttachments"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        // updateResponse takes no serializer and nothing is read from its value, so only the
        // failure flag, code and message matter.
        val response = service.updateResponse(request)
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        // On success the value is the constant "DONE", which carries no data from the server's
        // reply.
        return Answer("DONE")
    }

    override suspend fun serviceRequestAttachments(requestIds: List<Int>): Answer<List<ServiceRequestAttachment>> {
        val data = """
            {
                "RequestIds": ${requestIds.json()}
            }
        """.trimIndent()

        val endpoint = "services/Ams/Attachments/RequestAttachments"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, RequestAttachmentResponse.serializer())
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        // This is the same null check as the inspection list, with code 1 and the same message.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun addServiceRequestAttachment(requestId: Int, file: File, fileFormat: String): Answer<ServiceRequestAttachment> {
        // The request id is quoted like the inspection id, so it is sent as a JSON string.
        val data = """
            {
                "RequestId": "$requestId"
            }
        """.trimIndent()

        val format: String = fileFormat
        val endpoint = "services/Ams/Attachments/AddRequestAttachment"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        // The token is held in a local but flows into the request the same way as the inline
        // lookup above.
        val request = service.makeMultipartPostRequest(endpoint, file, format, data, token)
        val response = service.fetchResponse(request, ServiceRequestAddAttachmentResponse.serializer())
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun deleteServiceRequestAttachments(attachmentIds: List<Int>): Answer<String> {
        val data = """
            {
                "AttachmentIds":${attachmentIds.json()}
            }
        """.trimIndent()

        val endpoint = "services/Ams/Attachments/DeleteRequestAttachments"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        // Deletion result handling matches the inspection delete, with failure passed through and
        // "DONE" returned otherwise.
        val response = service.updateResponse(request)
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        return Answer("DONE")
    }

    /**
     * Unlike the other lists, work order ids are Strings, so json() renders string elements here.
     */
    override suspend fun workOrderAttachments(workOrderIds: List<String>): Answer<List<WOAttachment>> {
        val data = """
            {
                "WorkOrderIds": ${workOrderIds.json()}
            }
        """.trimIndent()

        val endpoint = "services/Ams/Attachments/WorkOrderAttachments"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, WorkOrderAttachmentResponse.serializer())
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun addWorkOrderAttachments(workOrderSid: Long, file: File, fileFormat: String): Answer<WOAttachment> {
        // One value is sent under two keys, quoted and unquoted. For example, 1234L gives
        // "WorkOrderId": "1234" and "WorkOrderSid": 1234.
        val data = """
            {
                "WorkOrderId": "$workOrderSid",
                "WorkOrderSid": $workOrderSid
            }
        """.trimIndent()

        val format: String = fileFormat
        val endpoint = "services/Ams/Attachments/AddWorkOrderAttachment"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makeMultipartPostRequest(endpoint, file, format, data, token)
        val response = service.fetchResponse(request, WorkOrderAddAttachmentResponse.serializer())
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        // An upload reply without a payload becomes Answer(1, "Null Value Error") rather than a
        // null attachment.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun deleteWorkOrderAttachments(attachmentIds: List<Int>): Answer<String> {
        val data = """
            {
                "AttachmentIds":${attachmentIds.json()}
            }
        """.trimIndent()

        val endpoint = "services/Ams/Attachments/DeleteWorkOrderAttachments"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        // This delete mirrors the other two, using the same body shape, updateResponse handling
        // and "DONE" result.
        val response = service.updateResponse(request)
        if(response.isFailure)
            return Answer(response.errorCode, response.message)

        return Answer("DONE")
    }
}
