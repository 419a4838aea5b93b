/*
 * Declares suspending work order task calls: tasks by work order, templates and codes by task sid,
 * and task update.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.PostWorkorderTask
import com.welvavex.cityworks.api.models.WOTask
import com.welvavex.cityworks.api.models.WorkOrderTaskCodes
import com.welvavex.cityworks.api.models.WorkOrderTaskTemplate

interface ITasks {
    /**
     * Work orders are identified by String ids, while templates and codes below take Int task
     * sids.
     */
    suspend fun byWorkOrder(workOrderIds: List<String>): Answer<List<WOTask>>

    suspend fun templates(taskSids: List<Int>): Answer<List<WorkOrderTaskTemplate>>

    suspend fun codes(taskSids: List<Int>): Answer<List<WorkOrderTaskCodes>>

    suspend fun update(postWorkorderTask: PostWorkorderTask): Answer<String>
}
