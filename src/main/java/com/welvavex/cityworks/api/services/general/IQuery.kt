package com.welvavex.cityworks.api.services.general

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.query.SavedQuery
import com.welvavex.cityworks.api.support.InspectionQueryResponse
import com.welvavex.cityworks.api.support.InspectionUserQueryResponse
import com.welvavex.cityworks.api.support.ServiceRequestQueryResponse
import com.welvavex.cityworks.api.support.ServiceRequestUserQueryResponse
import com.welvavex.cityworks.api.support.WorkOrderQueryResponse
import com.welvavex.cityworks.api.support.WorkOrderUserQueryResponse

interface IQuery {

    /**
     * Performs a query.
     *
     * @param queryValue A JSON-formatted string with filter and group parameters.
     * @param variables A JSON-formatted string with $-prefixed and key/value mappings.
     * @param sortField The column to sort the results by.
     * @param sortDescending Sorts by descending when true, otherwise, result are sorted ascending.
     * @param page The page number to return. Disables paging when set to 0.
     * @param pageSize The number of items to return per page. Disables paging when set to 0 and returns all results.
     *
     * @return A data class that contains Inspection data and other meta-data.
     */
    suspend fun inspectionQuery(
        queryValue: String,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<InspectionQueryResponse>

    /**
     * Performs a query.
     *
     * @param queryValue A JSON-formatted string with filter and group parameters.
     * @param variables A JSON-formatted string with $-prefixed and key/value mappings.
     * @param sortField The column to sort the results by.
     * @param sortDescending Sorts by descending when true, otherwise, result are sorted ascending.
     * @param page The page number to return. Disables paging when set to 0.
     * @param pageSize The number of items to return per page. Disables paging when set to 0 and returns all results.
     *
     * @return A data class that contains WorkOrder data and other meta-data.
     */
    suspend fun workOrderQuery(
        queryValue: String,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<WorkOrderQueryResponse>

    /**
     * Performs a query.
     *
     * @param queryValue A JSON-formatted string with filter and group parameters.
     * @param variables A JSON-formatted string with $-prefixed and key/value mappings.
     * @param sortField The column to sort the results by.
     * @param sortDescending Sorts by descending when true, otherwise, result are sorted ascending.
     * @param page The page number to return. Disables paging when set to 0.
     * @param pageSize The number of items to return per page. Disables paging when set to 0 and returns all results.
     *
     * @return A data class that contains ServiceRequest data and other meta-data.
     */
    suspend fun serviceRequestQuery(
        queryValue: String,
        variables: String,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<ServiceRequestQueryResponse>

    /**
     * Performs a saved query by its ID.
     *
     * @param queryId The ID of the saved query to run.
     * @param variables A JSON-formatted string with $-prefixed and key/value mappings.
     * @param sortField The column to sort the results by.
     * @param sortDescending Sorts by descending when true, otherwise, result are sorted ascending.
     * @param page The page number to return. Disables paging when set to 0.
     * @param pageSize The number of items to return per page. Disables paging when set to 0 and returns all results.
     *
     * @return A data class that contains Inspection data and other meta-data.
     */
    suspend fun inspectionUserQueryById(
        queryId: Int,
        variables: String = "{\"mySubmitTo\":1271}",
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<InspectionUserQueryResponse>

    /**
     * Performs a saved query by its ID.
     *
     * @param queryId The ID of the saved query to run.
     * @param variables A JSON-formatted string with $-prefixed and key/value mappings.
     * @param sortField The column to sort the results by.
     * @param sortDescending Sorts by descending when true, otherwise, result are sorted ascending.
     * @param page The page number to return. Disables paging when set to 0.
     * @param pageSize The number of items to return per page. Disables paging when set to 0 and returns all results.
     *
     * @return A data class that contains WorkOrder data and other meta-data.
     */
    suspend fun workOrderUserQueryById(
        queryId: Int,
        variables: String = "{\"mySubmitTo\":1271}",
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<WorkOrderUserQueryResponse>

    /**
     * Performs a saved query by its ID.
     *
     * @param queryId The ID of the saved query to run.
     * @param variables A JSON-formatted string with $-prefixed and key/value mappings.
     * @param sortField The column to sort the results by.
     * @param sortDescending Sorts by descending when true, otherwise, result are sorted ascending.
     * @param page The page number to return. Disables paging when set to 0.
     * @param pageSize The number of items to return per page. Disables paging when set to 0 and returns all results.
     *
     * @return A data class that contains ServiceRequest data and other meta-data.
     */
    suspend fun serviceRequestUserQueryById(
        queryId: Int,
        variables: String = "{\"mySubmitTo\":1271}",
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<ServiceRequestUserQueryResponse>

    /**
     * Returns the saved queries.
     *
     * @param createdOnly Limits the results to queries created by the user.
     * @param includeQuery Return the actual query
     * @param queryType The query types to return, such as WorkOrder, Inspection, or ServiceRequest
     *
     * @return A list of SavedQuery models
     */
    suspend fun savedQueries(
        createdOnly: Boolean,
        includeQuery: Boolean,
        queryType: List<String?>
    ): Answer<List<SavedQuery>>

    /**
     * Returns the list of query types available in Cityworks.
     *
     * @return List of query type strings.
     */
    suspend fun queryTypes(): Answer<List<String>>

    /**
     * Returns the query by ID.
     *
     * @param includeQuery Return the actual query
     * @param queryIds List of queryID values
     *
     * @return A list of SavedQuery models
     */
    suspend fun savedQueriesByIds(
        includeQuery: Boolean,
        queryIds: List<Int>
    ): Answer<List<SavedQuery>>
}
