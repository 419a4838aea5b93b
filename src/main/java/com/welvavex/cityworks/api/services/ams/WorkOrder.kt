/*
 * Wraps the Cityworks AMS work order endpoints as suspend functions that each return an Answer.
 * Each call builds a JSON body, either from a hand-written template or by encoding a model with
 * the service's jsonWithoutNull, and gets a token from CityworksTokenManager for service.baseUrl.
 * It then posts to a fixed endpoint with service.makePostRequest and parses the reply with a
 * response serializer. A failed response passes its error code and message through, and a missing
 * payload becomes Answer(1, "Null Value Error"). The shared service must be assigned before any
 * method runs.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.CustFieldCategoryBase
import com.welvavex.cityworks.api.models.WorkOrderBase
import com.welvavex.cityworks.api.models.workorder.AddWorkOrderComments
import com.welvavex.cityworks.api.models.workorder.WOCustField
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntities
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.cityworks.api.models.workorder.create.CreateWorkOrder
import com.welvavex.cityworks.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.cityworks.api.models.workorder.entities.PostWorkOrderEntity
import com.welvavex.cityworks.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.cityworks.api.support.CodeDescResponse
import com.welvavex.cityworks.api.support.CustFieldCategoryBaseResponse
import com.welvavex.cityworks.api.support.WorkOrderAddCommentsResponse
import com.welvavex.cityworks.api.support.WorkOrderCommentsResponse
import com.welvavex.cityworks.api.support.WorkOrderCustomFieldResponse
import com.welvavex.cityworks.api.support.WorkOrderEntityListResponse
import com.welvavex.cityworks.api.support.WorkOrderEntityRemovedResponse
import com.welvavex.cityworks.api.support.WorkOrderEntityResponse
import com.welvavex.cityworks.api.support.WorkOrderIdsResponse
import com.welvavex.cityworks.api.support.WorkOrderListResponse
import kotlinx.serialization.json.encodeToJsonElement

/**
 * A singleton, so every caller shares the one service reference below, and reassigning it
 * redirects all later calls.
 */
object WorkOrder: IWorkOrder {

    /**
     * Must be set before the first call, because Kotlin throws
     * UninitializedPropertyAccessException on reading an unassigned lateinit. Each method reads
     * service.baseUrl to pick its token.
     */
    lateinit var service: CityworksAPIService
    
    /**
     * Sends no body, only the token, and returns the code/description pairs carried inside
     * CodeDescResponse.
     */
    override suspend fun statuses(): Answer<List<CodeDesc>> {
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/Statuses",
            token = token
        ).let { request ->
            service.fetchResponse(request, CodeDescResponse.serializer())
        }
        // Checked before unwrapping, so a server or transport failure keeps its own code and
        // message instead of being reported as the generic null-value error below.
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // The Elvis operator's right side returns early, so if either the response wrapper's value
        // or its inner value is null, the caller gets code 1 with "Null Value Error". Otherwise
        // the single-argument Answer carries the list as a success.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Follows the same request, failure and null-unwrap path as statuses, only against the
     * Priorities endpoint.
     */
    override suspend fun priorities(): Answer<List<CodeDesc>> {
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/Priorities",
            token = token
        ).let { request ->
            service.fetchResponse(request, CodeDescResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }
    
    override suspend fun search(
        employeeSid: Int,
        statusList: List<String>
    ): Answer<List<String>> {
        // Built by string interpolation rather than a serializer. employeeSid 42 becomes
        // "SubmitToEmployeeSid" : [42], a one-element array. Closed and Canceled are fixed to
        // false, so callers cannot search closed or canceled work orders through this method.
        // statusList is rendered by the json extension with its flag argument set to true.
        val data = """
            {
                "SubmitToEmployeeSid" : [$employeeSid],
                "Closed": false,
                "Canceled": false,
                "Status": ${statusList.json(true)}
            }
        """.trimIndent()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/Search",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderIdsResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Yields work order ids as strings, the same form that byIds, comments and instructions
        // take as input.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun byIds(
        workOrderIds: List<String>
    ): Answer<List<WorkOrderBase>> {
        // The ids are placed into the body through the json extension without the flag that search
        // passes.
        val data = """
            {
                "WorkOrderIds": ${workOrderIds.json()}
            }
        """.trimIndent()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/ByIds",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderListResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Returns every work order the server sends back, in the order of the parsed list.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun create(workorder: CreateWorkOrder): Answer<WorkOrderBase> {
        // The model is encoded to a JsonElement with the service's jsonWithoutNull configuration,
        // then toString gives the JSON text sent as the body. The reified overload picks the
        // serializer from the static type CreateWorkOrder.
        val data = service.run { jsonWithoutNull.encodeToJsonElement(workorder) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/Create",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderListResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // The endpoint answers with a list, but only its first element is returned. An empty list
        // makes firstOrNull yield null, which takes the early-return path with code 1, and any
        // further elements are dropped.
        return Answer(response.value?.value?.firstOrNull() ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Uses the same encode, post and first-element unwrap as create, but with a
     * CreateWOFromWorkOrder body.
     */
    override suspend fun createFromParent(postWorkOrder: CreateWOFromWorkOrder): Answer<WorkOrderBase> {
        val data = service.run { jsonWithoutNull.encodeToJsonElement(postWorkOrder) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/CreateFromParent",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderListResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // If the parsed list is empty, the result is the null-value error rather than a work
        // order.
        return Answer(response.value?.value?.firstOrNull() ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Uses the create pattern with a CreateWOFromInspection body. Only the first work order in the
     * reply is kept.
     */
    override suspend fun createFromInspection(postWorkOrder: CreateWOFromInspection): Answer<WorkOrderBase> {
        val data = service.run { jsonWithoutNull.encodeToJsonElement(postWorkOrder) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/CreateFromInspection",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderListResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        return Answer(response.value?.value?.firstOrNull() ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Uses the create pattern with a CreateWOFromServiceRequest body. Only the first work order in
     * the reply is kept.
     */
    override suspend fun createFromServiceRequest(postWorkOrder: CreateWOFromServiceRequest): Answer<WorkOrderBase> {
        val data = service.run { jsonWithoutNull.encodeToJsonElement(postWorkOrder) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/CreateFromServiceRequest",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderListResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        return Answer(response.value?.value?.firstOrNull() ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Parses the reply with service.updateResponse instead of fetchResponse, so there is no
     * payload to unwrap and no null-value branch.
     */
    override suspend fun update(workorder: UpdateWorkOrder): Answer<String> {
        val data = service.run { jsonWithoutNull.encodeToJsonElement(workorder) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/Update",
            token = token,
            data = data
        ).let { request ->
            service.updateResponse(request)
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // "DONE" is a fixed success marker produced here, not text read from the server's reply.
        return Answer("DONE")
    }

    override suspend fun customFieldCategory(
        includeInactive: Boolean
    ): Answer<List<CustFieldCategoryBase>> {

        // The Boolean is interpolated as the JSON literal true or false, for example
        // {"IncludeInactive": false}.
        val data = """
            {
                "IncludeInactive": $includeInactive
            }
        """.trimIndent()

        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/CustomFieldCategories",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, CustFieldCategoryBaseResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Returns the category list as parsed, with the same null-payload handling as the other
        // list endpoints.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Takes numeric work order sids rather than the string ids used by byIds. The result is a map
     * from string keys to lists of custom fields, exactly as the response serializer decodes it.
     */
    override suspend fun customFields(
        workOrderSids: List<Long>
    ): Answer<Map<String, List<WOCustField>>> {

        // The Long sids go through the same json extension used for the string id lists.
        val data = """
            {
                "WorkOrderSids": ${workOrderSids.json()}
            }
        """.trimIndent()

        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/CustomFieldsByWorkOrderSids",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderCustomFieldResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    /**
     * The entity model is encoded with jsonWithoutNull and posted to AddEntities. The reply is
     * decoded as a list of WorkOrderEntity.
     */
    override suspend fun addEntities(
        postWorkOrderEntity: PostWorkOrderEntity
    ): Answer<List<WorkOrderEntity>> {

        val data = service.run { jsonWithoutNull.encodeToJsonElement(postWorkOrderEntity) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/AddEntities",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderEntityListResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Unlike the create methods, the reply is decoded as a single entity, so there is no
     * first-element selection. A null entity still yields code 1.
     */
    override suspend fun updateEntity(
        updateEntity: UpdateWorkOrderEntity
    ): Answer<WorkOrderEntity> {

        val data = service.run { jsonWithoutNull.encodeToJsonElement(updateEntity) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/UpdateEntity",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderEntityResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Accepts the same PostWorkOrderEntity type as addEntities, but posts it to RemoveEntities.
     * The reply is decoded as a list of strings rather than as entities.
     */
    override suspend fun removeEntities(
        postWorkOrderEntity: PostWorkOrderEntity
    ): Answer<List<String>> {

        val data = service.run { jsonWithoutNull.encodeToJsonElement(postWorkOrderEntity) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/RemoveEntities",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderEntityRemovedResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun entities(
        workOrderEntities: WorkOrderEntities
    ): Answer<List<WorkOrderEntity>> {

        // Passes WorkOrderEntities.serializer() explicitly instead of relying on the reified
        // overload. The resulting JSON text is used the same way as in the other model-based
        // methods.
        val data = service.run { jsonWithoutNull.encodeToJsonElement(WorkOrderEntities.serializer(), workOrderEntities) }.toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/Entities",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderEntityListResponse.serializer())
        }
        // Failure is passed through unchanged before the entity list is unwrapped.
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Posts the same WorkOrderIds body shape as byIds and returns a string-to-string map decoded
     * by WorkOrderCommentsResponse.
     */
    override suspend fun comments(
        workOrderIds: List<String>
    ): Answer<Map<String, String>> {
        val data = """
            {
                "WorkOrderIds": ${workOrderIds.json()}
            }
        """.trimIndent()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/CommentsByWorkOrderIds",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderCommentsResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // If the response carries no map, the early return gives code 1 instead of an empty map.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    override suspend fun addComments(
        addWorkOrderComments: AddWorkOrderComments
    ): Answer<String> {

        // Encodes with the explicit AddWorkOrderComments serializer, matching the style of
        // entities rather than the reified calls.
        val data = service.run {
            jsonWithoutNull.encodeToJsonElement(AddWorkOrderComments.serializer(), addWorkOrderComments)
        }.toString()

        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/AddComments",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderAddCommentsResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Returns the string that WorkOrderAddCommentsResponse carries, unlike update, which
        // returns a fixed marker.
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

    /**
     * Reuses WorkOrderCommentsResponse to parse the reply, since this endpoint's result has the
     * same Map<String, String> shape as comments.
     */
    override suspend fun instructions(
        workOrderIds: List<String>
    ): Answer<Map<String, String>> {

        // The body is identical to the one built in comments; only the endpoint differs.
        val data = """
            {
                "WorkOrderIds": ${workOrderIds.json()}
            }
        """.trimIndent()

        val token = CityworksTokenManager.getToken(service.baseUrl)
        val response = service.makePostRequest(
            endpoint = "services/Ams/WorkOrder/InstructionsByWorkOrderIds",
            token = token,
            data = data
        ).let { request ->
            service.fetchResponse(request, WorkOrderCommentsResponse.serializer())
        }
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Uses the same null-payload rule as every other fetchResponse method here: a missing map
        // becomes Answer(1, "Null Value Error").
        return Answer(response.value?.value ?: return Answer(1, "Null Value Error"))
    }

}
