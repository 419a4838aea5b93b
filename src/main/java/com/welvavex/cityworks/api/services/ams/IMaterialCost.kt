/*
 * Declares suspending calls that add material costs to a work order and delete material costs by
 * integer id, each result wrapped in Answer.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost

interface IMaterialCost {
    suspend fun addWorkOrderCosts(addWorkOrderMaterialCost: AddWorkOrderMaterialCost): Answer<List<WorkOrderMaterialCost>>
    /**
     * The result map is keyed by Int, matching the type of the ids passed in.
     */
    suspend fun deleteWorkOrderCosts(materialCostIds: List<Int>): Answer<Map<Int, Boolean>>
}
