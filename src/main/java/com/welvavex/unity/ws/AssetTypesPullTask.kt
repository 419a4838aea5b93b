/*
 * Pulls the asset type list from the node API and replaces the local AssetType table with it.
 * runTask builds a RestTemplate from the stored credentials and issues a GET to the assettypes
 * endpoint. It hands a body that comes back with status OK to save, which clears the table and
 * bulk-inserts the returned rows. A non-OK status, a null body or any thrown exception yields
 * FAILURE.
 */
package com.welvavex.unity.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.db.config.sql.AssetType
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.HttpWebServiceTask
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

class AssetTypesPullTask : Task<SimpleTaskResult>(
    "Asset Types Pull",
    State.getInstance().taskIdGenerator,
    State.getInstance().taskResultStore as TaskResultStore<SimpleTaskResult>
) {
    override fun runTask(): SimpleTaskResult {
        val restTemplate = HttpWebServiceTask.getRestTemplate(
            State.getInstance().credentials,
            null,
            10000,
            120000
        )

        val dataServerUrl = State.getInstance().dataServerUrl
        // The node API base is derived from the configured data server URL, so the request goes to
        // that derived base plus /assettypes.
        val nodeApiUrl = UnityAPIService.getNodeAPIURLFromBaseUrl(dataServerUrl)

        val httpHeaders = HttpHeaders()
        // The request carries no body and no extra headers; credentials reach the server only
        // through the template built by getRestTemplate.
        val requestEntity = HttpEntity<Any>(null, httpHeaders)

        return try {
            val response = restTemplate.exchange(
                "$nodeApiUrl/assettypes",
                HttpMethod.GET,
                requestEntity,
                AssetTypesResponse::class.java
            )

            if (response.statusCode == HttpStatus.OK) {
                save(response.body)
            } else {
                LogUtils.e("Failed to pull Asset Types")
                SimpleTaskResult.FAILURE
            }
        } catch (e: Exception) {
            LogUtils.e("Failed to pull Asset Types", e)
            SimpleTaskResult.FAILURE
        }
    }

    private fun save(response: AssetTypesResponse?): SimpleTaskResult {
        // A null body returns FAILURE before deleteAll runs, so the existing asset types are kept.
        if (response == null) {
            LogUtils.e("Unexpected empty result from successful Asset Type pull")
            return SimpleTaskResult.FAILURE
        }
        // delete existing records from database
        AssetType.deleteAll()

        // add returned records to database
        AssetType.TABLE.bulkInsert(false, response.data)

        return SimpleTaskResult.SUCCESS
    }
}
