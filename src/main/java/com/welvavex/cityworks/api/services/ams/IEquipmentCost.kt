/*
 * Declares equipment cost operations for inspections and work orders: adding costs from a request
 * object, listing them by parent ids and deleting them by cost ids. Inspections are keyed by Int
 * ids and work orders by String ids.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost

interface IEquipmentCost {

    /**
     * Add calls take one request object and return a list of cost records.
     */
    suspend fun addInspectionCosts(addInspectionEquipmentCost: AddInspectionEquipmentCost): Answer<List<InspectionEquipmentCost>>
    suspend fun inspectionCostsByInspection(inspectionIds: List<Int>): Answer<List<InspectionEquipmentCost>>
    /**
     * Deletion results map each Int key to a Boolean rather than returning records.
     */
    suspend fun deleteInspectionCosts(equipmentCostIds: List<Int>): Answer<Map<Int, Boolean>>

    suspend fun addWorkOrderCosts(addWorkOrderEquipmentCost: AddWorkOrderEquipmentCost): Answer<List<WorkOrderEquipmentCost>>
    /**
     * Returns material costs, not equipment costs, for the given work order ids.
     */
    suspend fun materialWorkOrderCostsByWorkOrder(workOrderIds: List<String>): Answer<List<WorkOrderMaterialCost>>
    suspend fun equipmentWorkOrderCostsByWorkOrder(workOrderIds: List<String>): Answer<List<WorkOrderEquipmentCost>>
    suspend fun deleteWorkOrderCosts(equipmentCostIds: List<Int>): Answer<Map<Int, Boolean>>
}
