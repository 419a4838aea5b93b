/*
 * Builds the stored JSON for a work order's tasks. Each WOTask is copied into a WorkOrderTaskJson,
 * with its task code description swapped for the matching domain value id. The list is then
 * written to this item's cw_tasks_json field. It is the inverse of the lookup in
 * WorkOrderTasks.workOrderTaskPush, which maps the id back to a description.
 */
@file:JvmName("WorkOrderTasksKt")

package com.welvavex.unity.cityworks.workorders

import com.welvavex.cityworks.api.json.WorkOrderTaskJson
import com.welvavex.cityworks.api.models.WOTask
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.model.forms.DomainValue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal fun DomainItem.setWorkOrderTask(workOrderTaskList: List<WOTask>) {
    val workOrderTasks: MutableList<WorkOrderTaskJson> = mutableListOf()
    workOrderTaskList.forEach { workOrderTask: WOTask ->
        val taskResponsesOptions =
            ConfigData.domainValues["cw_wot_task_response_" + workOrderTask.taskSid]!!.values
        // Matching is on the description here and on the id when pushing. A missing domain key
        // throws, just as it does on push.
        val taskResponsesResponseCode = taskResponsesOptions.firstOrNull { value: DomainValue ->
            value.description == workOrderTask.taskCode
        }?.id
        val workOrderTaskJson = WorkOrderTaskJson(
            taskDescription = workOrderTask.description,
            taskAssignedTo = workOrderTask.assignedTo,
            taskAssignedToName = workOrderTask.assignedToName,
            taskActualStartDate = workOrderTask.actStartDate,
            taskActualFinishDate = workOrderTask.actFinishDate,
            taskResponse = (taskResponsesResponseCode ?: "").toString(),
            taskComments = workOrderTask.comments,
            taskStatus = workOrderTask.status,
            woTaskId =  workOrderTask.woTaskId,
            taskSid = workOrderTask.taskSid
        )
        workOrderTasks.add(workOrderTaskJson)
    }
    // An empty task list still stores "[]".
    val workOrderTaskJsonString = Json.encodeToString(ListSerializer(WorkOrderTaskJson.serializer()), workOrderTasks)
    set("cw_tasks_json", workOrderTaskJsonString)
}
