package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.CostCode
import com.welvavex.cityworks.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.JobCode
import com.welvavex.cityworks.api.models.costs.inspection.RequestLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.cityworks.api.support.DeleteInspectionCostsResponse
import com.welvavex.cityworks.api.support.DeleteRequestCostsResponse
import com.welvavex.cityworks.api.support.DeleteWorkOrderCostsResponse
import com.welvavex.cityworks.api.support.InspectionLaborCostResponse
import com.welvavex.cityworks.api.support.LaborCostCostCodesResponse
import com.welvavex.cityworks.api.support.LaborCostJobCodesResponse
import com.welvavex.cityworks.api.support.RequestLaborCostResponse
import com.welvavex.cityworks.api.support.WorkOrderLaborCostResponse

/**
 * This is an object for LaborCostService that implements ILaborCost.
 */
internal object LaborCostService: ILaborCost {

    /**
     * lateinit means later on someone will assign it things.
     */
    lateinit var service: CityworksAPIService

    /**
     * Add Labor Costs to an Inspection
     *
     * @param addInspectionLaborCost Pass the Labor cost in object.
     * @return If successful, the labor costs returned by the server.
     */
    override suspend fun addInspectionCosts(addInspectionLaborCost: AddInspectionLaborCost): Answer<List<InspectionLaborCost>> {

        // service is lateinit and is read on the first line of every call, so it must be assigned
        // before any method here runs; reading it while unassigned throws
        // UninitializedPropertyAccessException.
        val url = "services/Ams/LaborCost/AddInspectionCosts"

        //AddInspectionLaborCost Object into JSON String
        val data: String = service.jsonWithoutNull.encodeToJsonElement(AddInspectionLaborCost.serializer(), addInspectionLaborCost).toString()

        // The token is looked up again on every call, keyed by service.baseUrl, so it always
        // matches the base URL in use at that moment.
        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse<InspectionLaborCostResponse>(request, InspectionLaborCostResponse.serializer() )

        if (response.isFailure) {

            // A failure keeps the errorCode and message from fetchResponse. The null cases below
            // always use code 1 instead.
            return Answer(response.errorCode, response.message)
        }
        else {
            // value is read only after the failure check, so a failed response never reaches the
            // null checks.
            val theValue = response.value

            if (theValue!=null) {
                // The payload is the value field inside the response object, so two levels can be
                // null and each is checked.
                val theRealValue: List<InspectionLaborCost>? = theValue.value

                if (theRealValue!=null){

                return Answer(theRealValue)
                } else  {
                    // Only a null list ends up here. An empty list passes the check above and is
                    // returned as success, so callers must treat "no labor costs" separately from
                    // this error.
                    return Answer(1, "Null Value Error")
                }
            } else {
                // The call succeeded but carried no response object. It is reported with the same
                // code 1 and message as a missing list, so callers cannot tell the two cases
                // apart.
                return Answer(1, "Null Value Error")
            }
        }
    }


    /**
     * Add Labor Costs to a Work Order
     *
     * @param addWorkOrderLaborCost Pass the Labor cost in object
     * @return If successful, the labor costs returned by the server.
     */
    override suspend fun addWorkOrderCosts(addWorkOrderLaborCost: AddWorkOrderLaborCost): Answer<List<WorkOrderLaborCost>> {

        val url = "services/Ams/LaborCost/AddWorkOrderCosts"

        //AddWorkOrderLaborCost Object into JSON String
        val data: String = service.jsonWithoutNull.encodeToJsonElement(AddWorkOrderLaborCost.serializer(), addWorkOrderLaborCost).toString()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse<WorkOrderLaborCostResponse>(request, WorkOrderLaborCostResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue: WorkOrderLaborCostResponse? = response.value

            if (theValue!=null) {
                val theRealValue: List<WorkOrderLaborCost>? = theValue.value

                if (theRealValue!=null){

                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }


    /**
     * Delete Work Order Labor Costs by their IDs.
     *
     * @param laborCostIds The IDs of the Work Order Labor Cost to delete.
     * @return If successful, the delete status mapped to the respective IDs.
     */
    override suspend fun deleteWorkOrderCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>> {

        val url = "services/Ams/LaborCost/DeleteWorkOrderCosts"

        // Estimated is written as the JSON string "false", not the boolean false. Changing the
        // quotes changes the type the endpoint receives.
        val data: String =
            """
            {
                "LaborCostIds": ${laborCostIds.json()}, 
                "Estimated": "false"
            }
        """.trimIndent()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        // The response type must match the endpoint. Decoding with another serializer would parse
        // this body into the wrong shape.
        val response = service.fetchResponse<DeleteWorkOrderCostsResponse>(request, DeleteWorkOrderCostsResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue = response.value

            if (theValue!=null) {
                // The keys are the labor cost IDs that were sent and the values are each ID's
                // delete status. A map is returned as success even if some IDs report false.
                val theRealValue: Map<Int, Boolean>? = theValue.value

                if (theRealValue!=null){

                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }


    /**
     * This retrieves Inspection Labor Costs by Inspection.
     *
     * @param inspectionIds List of Inspection IDs.
     * @return If successful, the Labor costs of all corresponding Inspection is returned.
     */
    override suspend fun inspectionCostsByInspection(inspectionIds: List<Int>): Answer<List<InspectionLaborCost>> {

        val url = "services/Ams/LaborCost/InspectionCostsByInspection"

        // This lookup sends only InspectionIds, with no Estimated field, unlike the work order
        // lookup.
        val data: String =
            """
            {
                "InspectionIds": ${inspectionIds.json()}
            }
        """.trimIndent()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

         val response = service.fetchResponse<InspectionLaborCostResponse>(request, InspectionLaborCostResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue: InspectionLaborCostResponse? = response.value

            if (theValue!=null) {
                val theRealValue: List<InspectionLaborCost>? = theValue.value

                if (theRealValue!=null){
                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }



    /**
     * Delete Inspection Labor Costs by their IDs.
     *
     * @param laborCostIds The IDs of the Inspection Labor Cost to delete.
     * @return If successful, the delete status mapped to the respective IDs.
     */
    override suspend fun deleteInspectionCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>> {

        val url = "services/Ams/LaborCost/DeleteInspectionCosts"

        // The body matches the work order delete: LaborCostIds plus Estimated as the string
        // "false".
        val data: String =
            """
            {
                "LaborCostIds": ${laborCostIds.json()}, 
                "Estimated": "false"
            }
        """.trimIndent()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse<DeleteInspectionCostsResponse>(request, DeleteInspectionCostsResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue = response.value

            if (theValue!=null) {
                // As with the work order delete, a result with some false entries is still a
                // success and must be checked per ID.
                val theRealValue: Map<Int, Boolean>? = theValue.value

                if (theRealValue!=null){

                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }


    /**
     * This retrieves Work Order Labor Costs by Work Order
     *
     * @param workOrderIds List of Work Order IDs.
     * @return If successful, the Labor costs of all corresponding Work Order is returned.
     */
    override suspend fun workOrderCostsByWorkOrder(workOrderIds: List<String>): Answer<List<WorkOrderLaborCost>> {

        val url = "services/Ams/LaborCost/WorkOrderCostsByWorkOrder"

        // Work order IDs are taken as Strings here, while every other ID list in this object is
        // Int.
        val data: String =
            """
            {
                "WorkOrderIds": ${workOrderIds.json()}, 
                "Estimated": "false"
            }
        """.trimIndent()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse<WorkOrderLaborCostResponse>(request, WorkOrderLaborCostResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue = response.value

            if (theValue!=null) {
                val theRealValue: List<WorkOrderLaborCost>? = theValue.value

                if (theRealValue!=null){

                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }


    /**
     * Add Labor Costs to a Request
     *
     * @param addRequestLaborCost Pass the Labor cost in object
     * @return If successful, the labor costs returned by the server.
     */
    override suspend fun addRequestCosts(addRequestLaborCost: AddRequestLaborCost): Answer<List<RequestLaborCost>> {

        val url = "services/Ams/LaborCost/AddRequestCosts"

        //AddRequestLaborCost Object into JSON String
        val data: String = service.jsonWithoutNull.encodeToJsonElement(AddRequestLaborCost.serializer(), addRequestLaborCost).toString()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse<RequestLaborCostResponse>(request, RequestLaborCostResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue: RequestLaborCostResponse? = response.value

            if (theValue!=null) {
                val theRealValue: List<RequestLaborCost>? = theValue.value

                if (theRealValue!=null){

                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }


    /**
     * This retrieves Labor Costs by Request
     *
     * @param requestIds List of Request IDs.
     * @return If successful, the Labor costs of all corresponding Requests is returned.
     */
    override suspend fun requestCostsByRequest(requestIds: List<Int>): Answer<List<RequestLaborCost>> {

        val url = "services/Ams/LaborCost/RequestCostsByRequest"

        // Only RequestIds is sent, with no Estimated field, the same as the inspection lookup.
        val data: String =
        """
            {
                "RequestIds": ${requestIds.json()}
            }
        """.trimIndent()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse<RequestLaborCostResponse>(request, RequestLaborCostResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue: RequestLaborCostResponse? = response.value

            if (theValue!=null) {
                val theRealValue: List<RequestLaborCost>? = theValue.value

                if (theRealValue!=null){
                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }



    /**
     * Delete Request Labor Costs by their IDs.
     *
     * @param laborCostIds The IDs of the Request Labor Cost to delete.
     * @return If successful, the delete status mapped to the respective IDs.
     */
    override suspend fun deleteRequestCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>> {

        val url = "services/Ams/LaborCost/DeleteRequestCosts"

        // Unlike the work order and inspection deletes, this body has only LaborCostIds and no
        // Estimated field.
        val data: String =
            """
            {
                "LaborCostIds": ${laborCostIds.json()}
            }
        """.trimIndent()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse<DeleteRequestCostsResponse>(request, DeleteRequestCostsResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue: DeleteRequestCostsResponse? = response.value

            if (theValue!=null) {
                // Per-ID results arrive in the map, so a partly failed delete still returns
                // success here.
                val theRealValue: Map<Int, Boolean>? = theValue.value

                if (theRealValue!=null){

                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }

    /**
     * This retrieves Labor Costs Cost Codes
     *
     * @param employeeSids Employee SIDS.
     * @return If successful, the Cost Codes for the given employees are returned.
     */
    override suspend fun laborCostCostCodes(employeeSids: List<Int>): Answer<List<CostCode>> {

        val url = "services/Ams/LaborCost/CostCodes"

        // CommonCodesOnly is sent as the string "false" in the same way Estimated is elsewhere.
        val data: String =
            """
            {
                "EmployeeSids": ${employeeSids.json()}, 
                "CommonCodesOnly": "false"
            }
        """.trimIndent()

        val request = service.makePostRequest(url, data, CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse<LaborCostCostCodesResponse>(request, LaborCostCostCodesResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue: LaborCostCostCodesResponse? = response.value

            if (theValue!=null) {
                val theRealValue: List<CostCode>? = theValue.value

                if (theRealValue!=null){
                    // An empty list means no codes were found for these employees and is not an
                    // error.
                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }


    /**
     * This retrieves Labor Costs Job Codes
     *
     * @return If successful, the Labor Cost Job Codes is returned.
     */
    override suspend fun laborCostJobCodes(): Answer<List<JobCode>> {

        // JobCodes takes no filter, so the request below passes only the token.
        val url = "services/Ams/LaborCost/JobCodes"

        //body left at its default
        val request = service.makePostRequest(url, token = CityworksTokenManager.getToken(service.baseUrl))

        // This call takes the same failure and null paths as the others, so an empty job code list
        // is also returned as success.
        val response = service.fetchResponse<LaborCostJobCodesResponse>(request, LaborCostJobCodesResponse.serializer())

        if (response.isFailure) {

            return Answer(response.errorCode, response.message)
        }
        else {
            val theValue: LaborCostJobCodesResponse? = response.value

            if (theValue!=null) {
                val theRealValue: List<JobCode>? = theValue.value

                if (theRealValue!=null){
                    return Answer(theRealValue)
                } else  {
                    return Answer(1, "Null Value Error")
                }
            } else {
                return Answer(1, "Null Value Error")
            }
        }
    }

}
