/*
 * Wraps the remote service's General/Query endpoints behind IQuery, returning every result as an
 * Answer. Each method builds a JSON body by string interpolation, gets a token for service.baseUrl
 * from CityworksTokenManager, posts the body with makePostRequest, and decodes the reply with
 * fetchResponse using a serializer for that response type. A failed fetch becomes an Answer
 * carrying the fetch's error code and message. A successful fetch with nothing to return becomes
 * code 1. The shared service field must be assigned before any method is called. The list methods
 * unwrap the inner value of the response, while the query methods return the whole decoded
 * response object.
 */
package com.welvavex.cityworks.api.services.general

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.query.InspectionQueryResult
import com.welvavex.cityworks.api.models.query.InspectionUserQueryResult
import com.welvavex.cityworks.api.models.query.SavedQuery
import com.welvavex.cityworks.api.models.query.ServiceRequestQueryResult
import com.welvavex.cityworks.api.models.query.ServiceRequestUserQueryResult
import com.welvavex.cityworks.api.models.query.WorkOrderQueryResult
import com.welvavex.cityworks.api.models.query.WorkOrderUserQueryResult
import com.welvavex.cityworks.api.support.InspectionQueryResponse
import com.welvavex.cityworks.api.support.InspectionUserQueryResponse
import com.welvavex.cityworks.api.support.QueryTypesResponse
import com.welvavex.cityworks.api.support.SavedQueryListResponse
import com.welvavex.cityworks.api.support.ServiceRequestQueryResponse
import com.welvavex.cityworks.api.support.ServiceRequestUserQueryResponse
import com.welvavex.cityworks.api.support.WorkOrderQueryResponse
import com.welvavex.cityworks.api.support.WorkOrderUserQueryResponse

object Query : IQuery {
    /**
     * Every method reads this, both for the request helpers and for the baseUrl that picks the
     * token. Calling a method before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var service: CityworksAPIService

    /**
     * Sends an empty JSON object, since this endpoint takes no parameters, and returns the inner
     * list of type names.
     */
    override suspend fun queryTypes(): Answer<List<String>> {
        val body = """
            {
            }
        """.trimIndent()

        val path = "services/General/Query/QueryTypes"
        val request =
            service.makePostRequest(path, body, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, QueryTypesResponse.serializer())
        // The failure check must come first; the error code and message from the fetch are passed
        // on unchanged.
        if (response.isFailure) return Answer(response.errorCode, response.message)
        // Two nullable levels are unwrapped here: the decoded response and its inner value. If
        // either is null, the method falls through to the error below instead of returning a null
        // list.
        response.value?.value?.let { return Answer(it) }
        // Code 1 means the call succeeded but carried no payload. Callers can tell it apart from
        // transport or server failures, which keep their own codes.
        return Answer(1, "Null Value Error")
    }

    override suspend fun savedQueries(
        createdOnly: Boolean, includeQuery: Boolean, queryType: List<String?>
    ): Answer<List<SavedQuery>> {
        // The booleans are interpolated bare, so they go out as JSON true/false literals. The type
        // list is rendered by the json extension with its flag set to true.
        val body = """
            {
                "CreatedOnly": $createdOnly,
                "IncludeQuery": $includeQuery,
                "QueryTypes": ${queryType.json(true)}
            }
        """.trimIndent()

        val path = "services/General/Query/SavedQueries"
        val request =
            service.makePostRequest(path, body, CityworksTokenManager.getToken(service.baseUrl))
        // Shares SavedQueryListResponse with savedQueriesByIds, so both methods yield the same
        // List<SavedQuery> shape.
        val response = service.fetchResponse(request, SavedQueryListResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    override suspend fun savedQueriesByIds(
        includeQuery: Boolean, queryIds: List<Int>
    ): Answer<List<SavedQuery>> {
        // Unlike savedQueries, IncludeQuery is quoted here, so the server receives the string
        // "true" or "false". QueryIds uses json() without the flag.
        val body = """
            {
                "IncludeQuery": "$includeQuery",
                "QueryIds": ${queryIds.json()}
            }
        """.trimIndent()

        val path = "services/General/Query/ByIds"
        val request =
            service.makePostRequest(path, body, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, SavedQueryListResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    /**
     * Runs an ad hoc query string and returns the decoded response as a whole rather than
     * unwrapping it.
     */
    override suspend fun inspectionQuery(
        queryValue: String,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<InspectionQueryResponse> {
        // Variables is inserted without quotes, so the caller must pass ready-made JSON text such
        // as {}. SortDescending, Page and PageSize are quoted, so page 2 is sent as "2".
        // ResponseFields comes from InspectionQueryResult and limits which columns the server
        // returns.
        val body = """
            {
                "QueryValue": "$queryValue",
                "Variables": $variables,
                "ResponseFields": ${InspectionQueryResult.responseFields},
                "SortDescending": "$sortDescending",
                "SortField": "$sortField",
                "Page": "$page",
                "PageSize": "$pageSize"
            }
        """.trimIndent()
        // The three typed query methods post to this same path; only ResponseFields and the
        // serializer make the results differ.
        val path = "services/General/Query/Query"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(path, body, token)
        val response = service.fetchResponse(request, InspectionQueryResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        // The whole response is wrapped, not response.value.value, so a null inner list still
        // counts as success. Only a missing decoded object yields code 1.
        return response.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }

    /**
     * Same flow as inspectionQuery, but the field list comes from WorkOrderQueryResult and
     * decoding uses WorkOrderQueryResponse.
     */
    override suspend fun workOrderQuery(
        queryValue: String,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<WorkOrderQueryResponse> {
        val body = """
            {
                "QueryValue": "$queryValue",
                "Variables": $variables,
                "ResponseFields": ${WorkOrderQueryResult.responseFields},
                "SortDescending": "$sortDescending",
                "SortField": "$sortField",
                "Page": "$page",
                "PageSize": "$pageSize"
            }
        """.trimIndent()
        val path = "services/General/Query/Query"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(path, body, token)
        val response = service.fetchResponse(request, WorkOrderQueryResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        return response.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }

    /**
     * Same flow as inspectionQuery, but the field list comes from ServiceRequestQueryResult and
     * decoding uses ServiceRequestQueryResponse.
     */
    override suspend fun serviceRequestQuery(
        queryValue: String,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<ServiceRequestQueryResponse> {
        val body = """
            {
                "QueryValue": "$queryValue",
                "Variables": $variables,
                "ResponseFields": ${ServiceRequestQueryResult.responseFields},
                "SortDescending": "$sortDescending",
                "SortField": "$sortField",
                "Page": "$page",
                "PageSize": "$pageSize"
            }
        """.trimIndent()
        val path = "services/General/Query/Query"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(path, body, token)
        val response = service.fetchResponse(request, ServiceRequestQueryResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        return response.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }

    /**
     * Runs a saved query chosen by its numeric id rather than by a query string. The reply is
     * decoded into the user-query response type for inspections.
     */
    override suspend fun inspectionUserQueryById(
        queryId: Int,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<InspectionUserQueryResponse> {
        // The body names the query with QueryId, sent as a quoted string, for example "42". It has
        // no QueryValue field and no Variables field.
        val body = """
            {
                "QueryId": "$queryId",
                "ResponseFields": ${InspectionUserQueryResult.responseFields},
                "SortDescending": "$sortDescending",
                "SortField": "$sortField",
                "Page": "$page",
                "PageSize": "$pageSize"
            }
        """.trimIndent()
        // The three by-id methods share this path; the result type depends on the ResponseFields
        // list and the serializer passed to fetchResponse.
        val path = "services/General/Query/RunById"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(path, body, token)
        val response = service.fetchResponse(request, InspectionUserQueryResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        return response.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }

    /**
     * Same by-id flow for work orders, using the WorkOrderUserQueryResult field list and the
     * WorkOrderUserQueryResponse serializer.
     */
    override suspend fun workOrderUserQueryById(
        queryId: Int,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<WorkOrderUserQueryResponse> {
        val body = """
            {
                "QueryId": "$queryId",
                "ResponseFields": ${WorkOrderUserQueryResult.responseFields},
                "SortDescending": "$sortDescending",
                "SortField": "$sortField",
                "Page": "$page",
                "PageSize": "$pageSize"
            }
        """.trimIndent()
        val path = "services/General/Query/RunById"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(path, body, token)
        val response = service.fetchResponse(request, WorkOrderUserQueryResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        return response.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }

    /**
     * Same by-id flow for service requests, using the ServiceRequestUserQueryResult field list and
     * the ServiceRequestUserQueryResponse serializer.
     */
    override suspend fun serviceRequestUserQueryById(
        queryId: Int,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<ServiceRequestUserQueryResponse> {
        val body = """
            {
                "QueryId": "$queryId",
                "ResponseFields": ${ServiceRequestUserQueryResult.responseFields},
                "SortDescending": "$sortDescending",
                "SortField": "$sortField",
                "Page": "$page",
                "PageSize": "$pageSize"
            }
        """.trimIndent()
        val path = "services/General/Query/RunById"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(path, body, token)
        val response = service.fetchResponse(request, ServiceRequestUserQueryResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        // As in the other query methods, the whole decoded response is returned, and code 1
        // appears only when decoding produced no object.
        return response.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }
}
