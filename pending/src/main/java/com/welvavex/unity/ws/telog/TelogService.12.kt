package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class TelogService() :
    TelogAPIService(),
    Serializable,
    TelogAPI,
    NewTelogAPI,
    TelogLaunchAPI {

    override suspend fun setPendingRecorderEnableDormantMode(
        pendingRecorderId: String,
        enableDormantMode: Boolean
    ): Answer<String> {
        val url = baseUrl + "/api/pendingrecorders/" + pendingRecorderId
        val enableDormantModeBody = """
                        {
                            "enableDormantMode" : $enableDormantMode
                        }
                        """.trimIndent()

        try {
            val response = executePutRequest(url, enableDormantModeBody)
            // Only a non-null response counts as success. Otherwise the code is 1, the same code
            // used for cancellation and poll failures.
            return if (response.response != null) {
                Answer("SUCCESS")
            } else {
                Answer(1, "FAILURE")
            }
        } catch (e: WebServiceException) {
            LogUtils.e("HTTP ERROR: PENDING_RECORDER_ENABLE_DORMANT_MODE")
            return Answer(e.responseCode, "FAILURE")
        }
    }

    override suspend fun getCallStatusTamper(
        scope: CoroutineScope,
        rtuId: String,
        previousUpdateTime: DateTime?,
        tamperStatus: TamperStatus
    ): Answer<String> {
        // The blocking request in the loop runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            pollCallStatusTamper(
                scope = scope,
                rtuId = rtuId,
                previousUpdateTime = previousUpdateTime,
                tamperStatus = tamperStatus
            )
        }
    }

    /**
     * Polls every delayMs with no backoff and no limit on attempts. It stops only on cancellation
     * of scope, a null body, a non-404 error, or a fresh update time with status other than 0.
     */
    private suspend fun pollCallStatusTamper(
        scope: CoroutineScope,
        rtuId: String,
        previousUpdateTime: DateTime?,
        tamperStatus: TamperStatus
    ): Answer<String> {

        var tamperStarted = false
        var delayMs = 2000L

        val url = baseUrl + "/api/recorders/" + rtuId.toURLEncoded() + "/callstatus"

        while (true) {

            // This checks the scope passed in, not this coroutine's own job. delay still throws if
            // the running coroutine is cancelled.
            if (!scope.isActive) {
                LogUtils.i("GET_CALL_STATUS_TAMPER HAS BEEN CANCELLED")
                return Answer(1, "CANCELLED")
            }

            try {
                val restResponse = executeGetRequestWithNoContextChange(url)
                LogUtils.i("GET_CALL_STATUS_TAMPER: RecorderID: $rtuId")
                if (restResponse.responseBody == null) {
                    return Answer(1, "FAILURE")
                }

                val type = object : TypeToken<CallStatus>() {}.type
                val callStatusResponse: CallStatus = gson.fromJson(restResponse.responseBody, type)
                // If previousUpdateTime is null, any non-null updateTime counts as fresh and goes
                // on to the status check.
                val updateTime = if (callStatusResponse.updateTime == null) {
                    LogUtils.i("callStatusResponse.updateTime == null")
                    null
                } else {
                    LogUtils.i("callStatusResponse.updateTime = ${DateTime(callStatusResponse.updateTime)}")
                    DateTime(callStatusResponse.updateTime)
                }

                // Keep polling until an update time newer than previousUpdateTime is reported
                if (updateTime == null || (previousUpdateTime != null && updateTime.isEqual(previousUpdateTime))) {
                    LogUtils.i("previousUpdateTime = $previousUpdateTime, updateTime = $updateTime")
                    LogUtils.i("Continue polling for recorder id: $rtuId...")
                    delay(delayMs)
                    continue
                }

                // The flag makes onTamperStarted fire once per call, even though status 0 polls
                // pass here repeatedly.
                if (!tamperStarted) {
                    tamperStatus.onTamperStarted()
                    tamperStarted = true
                }
                val message = callStatusResponse.message
                if (!message.isNullOrBlank()) {
                    tamperStatus.updateTamperStatus(message)
                }
                // In the status 0 branch, continue skips the return and polls again, so only the
                // other statuses leave the loop.
                return when (callStatusResponse.status) {
                    0 -> {
                        LogUtils.i("GET_CALL_STATUS_TAMPER IN PROGRESS")
                        LogUtils.i(callStatusResponse.message ?: "NO MESSAGE")
                        delay(delayMs)
                        continue
                    }

                    1 -> {
                        LogUtils.i("GET_CALL_STATUS_TAMPER HAS COMPLETED")
                        Answer("SUCCESS")
                    }

                    3 -> {
                        LogUtils.i("GET_CALL_STATUS_TAMPER HAS FAILED (NO CALLS)")
                        Answer(1, "FAILURE")
                    }

                    else -> {
                        LogUtils.i("GET_CALL_STATUS_TAMPER HAS FAILED")
                        Answer(1, "FAILURE")
                    }
                }
            } catch (e: WebServiceException) {
                // A 404 counts as "call status not available yet" and keeps polling, not as a
                // failure.
                if (e.errorStatus == WebServiceException.ErrorStatus.NOT_FOUND) {
                    LogUtils.i("Continue polling for recorder id: $rtuId... (404 not found)")
                    delay(delayMs)
                    continue
                } else {
                    LogUtils.e("HTTP ERROR: GET_CALL_STATUS_TAMPER (errorCode ${e.errorStatus})")
                    return Answer(e.responseCode, "FAILURE")
                }
            }
        }
    }


    private suspend fun getRTUChannelAssignmentsForAutoMatch(
        url: String,
        siteId: String?
    ): Map<Int, Int>? {

        try {
            val restResponse = executePostRequest(url, "{siteId:$siteId}")

            val responseBody = restResponse.responseBody ?: return null

            val jsonMap: Map<String, Any?>? = gson.fromJson(
                responseBody,
                object : TypeToken<Map<String, Any>>() {}.type
            )

            if (jsonMap != null) {
                val assignmentsMap = HashMap<Int, Int>()
                val list: List<*>? = jsonMap["channelAssignments"] as ArrayList<*>?

                list?.forEach {
                    val assignment = it as Map<*, *>
                    // Gson parses untyped numbers as Double, so they go through Number.toInt(). If
                    // a chnlId repeats, the last measId wins.
                    val chnlId: Int = (assignment["chnlId"] as Number).toInt()
                    val measId: Int = (assignment["measId"] as Number).toInt()
                    assignmentsMap[chnlId] = measId
                }

                // Returns null when channelAssignments is absent, and an empty map when it is an
                // empty list.
                return if (list != null) assignmentsMap else null
            }
            return null

        } catch (e: WebServiceException) {
            return null
        }
    }

    override suspend fun getSensorChannelsWithMeasurements(recorderId: String, sensorIndex: Long): Answer<String> {
        // recorderId is URL-encoded for the path, while sensorIndex is a Long and needs no
        // encoding.
        return get<String>("/api/recorders/${recorderId.toURLEncoded()}/sensors/$sensorIndex/channels?include=measurements")
    }
}
