/*
 * Declares suspending lookups of security records for inspections, work orders and service
 * requests, each taking a batch of ids and answering with a list.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.security.InspectionSecurity
import com.welvavex.cityworks.api.models.security.ServiceRequestSecurity
import com.welvavex.cityworks.api.models.security.WorkOrderSecurity

interface ISecurityServices {
    suspend fun inspectionSecurities(inspectionIds: List<Int>): Answer<List<InspectionSecurity>>
    /**
     * Work orders are identified by String ids here, while inspections and service requests use
     * Int ids.
     */
    suspend fun workOrderSecurities(workOrderIds: List<String>): Answer<List<WorkOrderSecurity>>
    suspend fun serviceRequestSecurities(requestIds: List<Int>): Answer<List<ServiceRequestSecurity>>
}
