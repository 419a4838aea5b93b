/*
 * Declares suspending service request calls: custom field categories and values, search, lookup by
 * id, update, comments, and the status and priority code lists. Search yields Int ids, the same
 * type that byIds, customFields and commentsByIds take, so its output can feed those batch calls
 * directly.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.CustFieldCategoryBase
import com.welvavex.cityworks.api.models.ReqCustField
import com.welvavex.cityworks.api.models.RequestBase
import com.welvavex.cityworks.api.models.servicerequest.AddServiceRequestComments
import com.welvavex.cityworks.api.models.servicerequest.create.UpdateServiceRequest

interface IServiceRequest {
    suspend fun customFieldCategory(includeInactive: Boolean): Answer<List<CustFieldCategoryBase>>
    /**
     * The result maps each Int key to its list of request custom fields.
     */
    suspend fun customFields(requestIds: List<Int>): Answer<Map<Int, List<ReqCustField>>>
    suspend fun search(employeeSid: Int, statusList: List<String>): Answer<List<Int>>
    suspend fun byIds(requestIds: List<Int>): Answer<List<RequestBase>>
    /**
     * Update answers with a String rather than a RequestBase model.
     */
    suspend fun update(serviceRequest: UpdateServiceRequest): Answer<String>
    suspend fun commentsByIds(requestIds: List<Int>): Answer<Map<Int, String>>
    suspend fun addComments(addServiceRequestComments: AddServiceRequestComments) : Answer<String>
    suspend fun statuses() : Answer<List<CodeDesc>>
    suspend fun priorities() : Answer<List<CodeDesc>>
}
