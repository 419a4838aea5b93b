/*
 * Wraps the Cityworks AMS service-request REST routes as suspend functions that each return an
 * Answer. Every call follows the same path: build a JSON body, either from a string template or by
 * serializing a model, send it as a POST through the shared service with a token fetched for
 * service.baseUrl, then decode the reply with a route-specific serializer. A failed fetch becomes
 * an Answer carrying the failure's error code and message. A successful reply without a payload
 * becomes error code 1. The service property must be assigned before any route is called.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.CustFieldCategoryBase
import com.welvavex.cityworks.api.models.ReqCustField
import com.welvavex.cityworks.api.models.RequestBase
import com.welvavex.cityworks.api.models.servicerequest.AddServiceRequestComments
import com.welvavex.cityworks.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.cityworks.api.support.CodeDescResponse
import com.welvavex.cityworks.api.support.CustFieldCategoryBaseResponse
import com.welvavex.cityworks.api.support.CustomFieldsResponse
import com.welvavex.cityworks.api.support.ServiceRequestAddCommentsResponse
import com.welvavex.cityworks.api.support.ServiceRequestByIdsResponse
import com.welvavex.cityworks.api.support.ServiceRequestCommentsByIdsResponse
import com.welvavex.cityworks.api.support.ServiceRequestIdsResponse

/**
 * A kotlin adaptation of the AMS service request routes of the REST-API.
 *
 *  service: An instance of the [CityworksAPIService]
 * */
object ServiceRequest:  IServiceRequest {
    /**
     * Because this is lateinit, reading it before assignment throws
     * UninitializedPropertyAccessException, so every method here depends on it being set first;
     * being on a singleton object, the one instance is shared by all callers.
     */
    lateinit var service: CityworksAPIService

    /**
     * Sends a POST with no body; the token is requested from CityworksTokenManager on every call
     * rather than being held here.
     */
    override suspend fun priorities(): Answer<List<CodeDesc>> {
        val url = "services/Ams/ServiceRequest/Priorities"
        val req = service.makePostRequest(
            endpoint = url,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )
        return service.fetchResponse(
            request = req, serializer = CodeDescResponse.serializer()
        ).let {
            // The list sits under value.value of the decoded wrapper; a null at either level
            // yields Answer(1, "Null Value Error"), while an empty list still counts as success.
            if (it.isFailure) Answer(it.errorCode, it.message)
            else it.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Same flow as priorities, decoding the same CodeDescResponse shape from the Statuses route.
     */
    override suspend fun statuses(): Answer<List<CodeDesc>> {
        val url = "services/Ams/ServiceRequest/Statuses"
        val req = service.makePostRequest(
            endpoint = url,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )
        return service.fetchResponse(
            request = req, serializer = CodeDescResponse.serializer()
        ).let {
            if (it.isFailure) Answer(it.errorCode, it.message)
            else it.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    override suspend fun customFieldCategory(includeInactive: Boolean): Answer<List<CustFieldCategoryBase>> {
        // The Boolean is interpolated directly, so the body becomes {"IncludeInactive": true} or
        // {"IncludeInactive": false}; trimIndent only removes the common leading whitespace.
        val data = """
            {
                "IncludeInactive": $includeInactive
            }
        """.trimIndent()
        val url = "services/Ams/ServiceRequest/CustomFieldCategories"
        val req = service.makePostRequest(
            endpoint = url,
            data = data,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )
        return service.fetchResponse(
            request = req, serializer = CustFieldCategoryBaseResponse.serializer()
        ).let {
            if (it.isFailure) Answer(it.errorCode, it.message)
            else it.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * The map comes straight from CustomFieldsResponse, so which Int keys appear depends on the
     * reply, not on requestIds.
     */
    override suspend fun customFields(requestIds: List<Int>): Answer<Map<Int, List<ReqCustField>>> {
        // The ids are rendered by the json() extension; an empty list still sends a body with the
        // RequestIds key.
        val data = """
            {
                "RequestIds": ${requestIds.json()} 
            }
        """.trimIndent()
        val url = "services/Ams/ServiceRequest/CustomFields"
        val req = service.makePostRequest(
            endpoint = url, data = data, token = CityworksTokenManager.getToken(service.baseUrl)
        )
        return service.fetchResponse(
            request = req, serializer = CustomFieldsResponse.serializer()
        ).let {
            if (it.isFailure) Answer(it.errorCode, it.message)
            else it.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Only open requests are searched, since Closed and Canceled are fixed to false. DispatchToSid
     * is a one-element array, so several employees need several calls; for example, employeeSid 42
     * gives "DispatchToSid" : [42].
     */
    override suspend fun search(employeeSid: Int, statusList: List<String>): Answer<List<Int>> {
        val data = """
            {
                "DispatchToSid" : [${employeeSid}],
                "Closed": false,
                "Canceled": false,
                "Status": ${statusList.json(true)}
            }
        """.trimIndent()
        val url = "services/Ams/ServiceRequest/Search"
        val req = service.makePostRequest(
            endpoint = url, data = data, token = CityworksTokenManager.getToken(service.baseUrl)
        )
        return service.fetchResponse(
            request = req, serializer = ServiceRequestIdsResponse.serializer()
        ).let {
            if (it.isFailure) Answer(it.errorCode, it.message)
            else it.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Returns full RequestBase records, such as for ids that search returned; the body has the
     * same RequestIds shape used by customFields.
     */
    override suspend fun byIds(requestIds: List<Int>): Answer<List<RequestBase>> {
        val data = """
            {
                "RequestIds": ${requestIds.json()} 
            }
        """.trimIndent()
        val req = service.makePostRequest(
            endpoint = "services/Ams/ServiceRequest/ByIds",
            data = data,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )
        return service.fetchResponse(
            request = req, serializer = ServiceRequestByIdsResponse.serializer()
        ).let {
            if (it.isFailure) Answer(it.errorCode, it.message)
            else it.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * The comments map is decoded from ServiceRequestCommentsByIdsResponse and passed through
     * unchanged once value.value is non-null.
     */
    override suspend fun commentsByIds(requestIds: List<Int>): Answer<Map<Int, String>> {
        val data = """
            {
                "RequestIds": ${requestIds.json()} 
            }
        """.trimIndent()
        val req = service.makePostRequest(
            endpoint = "services/Ams/ServiceRequest/CommentsByRequestIds",
            data = data,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )
        return service.fetchResponse(
            request = req, serializer = ServiceRequestCommentsByIdsResponse.serializer()
        ).let {
            if (it.isFailure) Answer(it.errorCode, it.message)
            else it.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    override suspend fun addComments(addServiceRequestComments: AddServiceRequestComments): Answer<String> {
        // Unlike the template-built bodies, the model is encoded with the service's
        // jsonWithoutNull instance into a JsonElement and then rendered to a string for the POST
        // body.
        val data = service.jsonWithoutNull.encodeToJsonElement(
            AddServiceRequestComments.serializer(), addServiceRequestComments
        ).toString()

        val req = service.makePostRequest(
            endpoint = "services/Ams/ServiceRequest/AddComments",
            data = data,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )
        // The String returned on success is whatever the AddComments reply wrapper holds under
        // value.value.
        return service.fetchResponse(
            request = req, serializer = ServiceRequestAddCommentsResponse.serializer()
        ).let {
            if (it.isFailure) Answer(it.errorCode, it.message)
            else it.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    override suspend fun update(serviceRequest: UpdateServiceRequest): Answer<String> {
        // Serialized the same way as addComments, using UpdateServiceRequest's generated
        // serializer.
        val data = service.jsonWithoutNull.encodeToJsonElement(
            UpdateServiceRequest.serializer(),
            serviceRequest
        ).toString()

        val req = service.makePostRequest(
            endpoint = "services/Ams/ServiceRequest/Update",
            data = data,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )
        // Goes through updateResponse instead of fetchResponse, so no payload is decoded; any
        // result that is not a failure becomes Answer("DONE").
        return service.updateResponse(req).let {
            if (it.isFailure) Answer(it.errorCode, it.message)
            else Answer("DONE")
        }
    }
}
