/*
 * Fetches and updates work order tasks through the services/Ams/Tasks endpoints, wrapping each
 * outcome in an Answer. Every method builds a JSON body, posts it with a token that
 * CityworksTokenManager returns for service.baseUrl, and maps the result. The three read methods
 * decode the body with their own response serializer and unwrap its nested value. update encodes a
 * whole PostWorkorderTask instead and returns a fixed string.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.PostWorkorderTask
import com.welvavex.cityworks.api.models.WOTask
import com.welvavex.cityworks.api.models.WorkOrderTaskCodes
import com.welvavex.cityworks.api.models.WorkOrderTaskTemplate
import com.welvavex.cityworks.api.support.WOTaskResponse
import com.welvavex.cityworks.api.support.WorkorderTaskCodesResponse
import com.welvavex.cityworks.api.support.WorkorderTaskTemplateResponse

object Tasks: ITasks {

    /**
     * Must be assigned before any method runs, since reading an unset lateinit property throws
     * UninitializedPropertyAccessException.
     */
    lateinit var service : CityworksAPIService

    override suspend fun byWorkOrder(workOrderIds: List<String>): Answer<List<WOTask>> {
        // The ID list is spliced into the template exactly as the json() extension renders it, so
        // no escaping happens here.
        val data = """
            {
                "WorkOrderIds": ${workOrderIds.json()}
            }
        """.trimIndent()


        val request = service.makePostRequest("services/Ams/Tasks/ByWorkOrder", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, WOTaskResponse.serializer())

        // On failure the service's error code and message are passed through unchanged.
        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        else {
            // Success requires both the response and its inner value to be non-null; an empty list
            // still counts as success.
            response.value?.value?.let {
                return Answer(it)
            }
        }

        // Reached only when the request succeeded but carried no value, reported as error code 1.
        return Answer(1,"Null Value Error")
    }

    override suspend fun templates(taskSids: List<Int>): Answer<List<WorkOrderTaskTemplate>> {
        val data = """
            {
                "TaskSids": ${taskSids.json()}
            }
        """.trimIndent()

        val request = service.makePostRequest("services/Ams/Tasks/Templates", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, WorkorderTaskTemplateResponse.serializer())

        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        else {
            response.value?.value?.let {
                return Answer(it)
            }
        }

        return Answer(1,"Null Value Error")
    }

    override suspend fun codes(taskSids: List<Int>): Answer<List<WorkOrderTaskCodes>> {
        val data = """
            {
                "TaskSids": ${taskSids.json()}
            }
        """.trimIndent()

        val request = service.makePostRequest("services/Ams/Tasks/TaskCodes", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, WorkorderTaskCodesResponse.serializer())

        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        else {
            response.value?.value?.let {
                return Answer(it)
            }
        }

        return Answer(1,"Null Value Error")
    }

    override suspend fun update(postWorkorderTask: PostWorkorderTask): Answer<String> {
        // The model is serialized whole rather than hand-built like the read bodies, so every
        // field it defines decides the request's shape.
        val data = service.jsonWithoutNull.encodeToJsonElement(PostWorkorderTask.serializer(), postWorkorderTask).toString()

        val request = service.makePostRequest("services/Ams/Tasks/Update", data, CityworksTokenManager.getToken(service.baseUrl))
        // updateResponse is used instead of fetchResponse, so no body is decoded and success
        // always returns the fixed text "DONE".
        val response = service.updateResponse(request)

        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        else {
            return Answer("DONE")
        }
    }
}
