/*
 * Sends locally edited work order tasks to Cityworks. It decodes a JSON array of task records,
 * turns each task's stored response id back into its response description through the per-task
 * domain values in ConfigData, and makes one update call per task. Failures are only logged, so a
 * rejected task does not stop the rest.
 */
package com.welvavex.unity.cityworks.workorders

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.json.WorkOrderTaskJson
import com.welvavex.cityworks.api.models.PostWorkorderTask
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.model.forms.DomainValue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal object WorkOrderTasks {
    suspend fun workOrderTaskPush(cityworksAPI: CityworksAPI, workOrderTaskJsonString: String?) {
        // A null or empty string means there is nothing to push. A string of "[]" passes this
        // check and decodes to an empty list, so no calls are made.
        if(workOrderTaskJsonString.isNullOrEmpty()) {
            return
        }

        val workOrderTaskJsonList: List<WorkOrderTaskJson> = Json.decodeFromString(ListSerializer(WorkOrderTaskJson.serializer()), workOrderTaskJsonString)
        workOrderTaskJsonList.forEach { workOrderTask ->
            val taskResponseOptions = ConfigData.domainValues["cw_wot_task_response_${workOrderTask.taskSid}"]!!.values
            var taskCode = taskResponseOptions.firstOrNull { responseOption: DomainValue ->
                responseOption.id == workOrderTask.taskResponse
            }?.description
            if(taskCode == null) {
                taskCode = ""
            }

            //If no matching task code description is found the task is still sent, with an empty task code
            val workorderTask = PostWorkorderTask(
                actualFinishDate = workOrderTask.taskActualFinishDate,
                actualStartDate = workOrderTask.taskActualStartDate,
                assignedTo = workOrderTask.taskAssignedTo,
                comments = workOrderTask.taskComments,
                status = workOrderTask.taskStatus,
                taskCode = taskCode,
                woTaskId = workOrderTask.woTaskId ?: 0
            )
            val response = cityworksAPI.updateWorkOrderTasks(workorderTask)
            // An update counts as synced only if the call succeeded and returned a non-empty
            // value.
            if(response.isSuccess && !response.value.isNullOrEmpty())
                LogUtils.i("Successfully synced workorder task ${workOrderTask.woTaskId}")
            else LogUtils.i("Failed to update workorder task ${workOrderTask.woTaskId}")            }
    }
}
