/*
 * Declares labor cost operations for inspections, work orders and requests, each with add, list by
 * parent ids and delete by cost ids. It also covers lookups of cost codes and job codes.
 * Inspection and request parents use Int ids, while work orders use String ids.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.CostCode
import com.welvavex.cityworks.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.JobCode
import com.welvavex.cityworks.api.models.costs.inspection.RequestLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderLaborCost

interface ILaborCost {

    /**
     * Add calls take one request object and return a list of created cost records.
     */
    suspend fun addInspectionCosts(addInspectionLaborCost: AddInspectionLaborCost): Answer<List<InspectionLaborCost>>
    suspend fun inspectionCostsByInspection(inspectionIds: List<Int>): Answer<List<InspectionLaborCost>>
    /**
     * Deletion results map each Int key to a Boolean rather than returning records.
     */
    suspend fun deleteInspectionCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>>

    suspend fun addWorkOrderCosts(addWorkOrderLaborCost: AddWorkOrderLaborCost): Answer<List<WorkOrderLaborCost>>
    /**
     * Work order costs are listed by String work order ids.
     */
    suspend fun workOrderCostsByWorkOrder(workOrderIds: List<String>): Answer<List<WorkOrderLaborCost>>
    suspend fun deleteWorkOrderCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>>

    suspend fun addRequestCosts(addRequestLaborCost: AddRequestLaborCost): Answer<List<RequestLaborCost>>
    suspend fun requestCostsByRequest(requestIds: List<Int>): Answer<List<RequestLaborCost>>
    suspend fun deleteRequestCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>>


    /**
     * Cost codes are looked up for a list of employee SIDs.
     */
    suspend fun laborCostCostCodes(employeeSids: List<Int>): Answer<List<CostCode>>
    /**
     * Job codes take no arguments.
     */
    suspend fun laborCostJobCodes(): Answer<List<JobCode>>
}
