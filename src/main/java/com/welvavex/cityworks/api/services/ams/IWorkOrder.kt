/*
 * Declares the suspending work order operations: status and priority code lists, search, lookup by
 * id, four ways to create, update, custom field categories and values, attached entities, comments
 * and instructions. Search returns String ids, the same type that byIds, comments and instructions
 * take, so its output can feed those batch calls directly. Each creation call answers with a
 * WorkOrderBase, while update and addComments answer with a String.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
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

interface IWorkOrder {
    suspend fun statuses(): Answer<List<CodeDesc>>
    suspend fun priorities(): Answer<List<CodeDesc>>
    suspend fun search(employeeSid: Int, statusList: List<String>): Answer<List<String>>
    suspend fun byIds(workOrderIds: List<String>): Answer<List<WorkOrderBase>>
    suspend fun create(workorder: CreateWorkOrder): Answer<WorkOrderBase>
    /**
     * The three create variants differ in their request type; each answers with a WorkOrderBase.
     */
    suspend fun createFromParent(postWorkOrder: CreateWOFromWorkOrder): Answer<WorkOrderBase>
    suspend fun createFromInspection(postWorkOrder: CreateWOFromInspection): Answer<WorkOrderBase>
    suspend fun createFromServiceRequest(postWorkOrder: CreateWOFromServiceRequest): Answer<WorkOrderBase>
    suspend fun update(workorder: UpdateWorkOrder): Answer<String>
    suspend fun customFieldCategory(includeInactive: Boolean): Answer<List<CustFieldCategoryBase>>
    /**
     * Custom fields take Long sids rather than String ids, yet the result map is keyed by String.
     */
    suspend fun customFields(workOrderSids: List<Long>): Answer<Map<String, List<WOCustField>>>
    suspend fun entities(workOrderEntities: WorkOrderEntities): Answer<List<WorkOrderEntity>>
    /**
     * Adding and removing entities share the PostWorkOrderEntity request type; adding answers with
     * entity models, removing with a list of strings.
     */
    suspend fun addEntities(postWorkOrderEntity: PostWorkOrderEntity): Answer<List<WorkOrderEntity>>
    suspend fun updateEntity(updateEntity: UpdateWorkOrderEntity): Answer<WorkOrderEntity>
    suspend fun removeEntities(postWorkOrderEntity: PostWorkOrderEntity): Answer<List<String>>
    /**
     * Comments and instructions both return maps keyed by String, the same type as the ids passed
     * in.
     */
    suspend fun comments(workOrderIds: List<String>): Answer<Map<String, String>>
    suspend fun addComments(addWorkOrderComments: AddWorkOrderComments): Answer<String>
    suspend fun instructions(workOrderIds: List<String>): Answer<Map<String, String>>
}
