package com.welvavex.unity.ws.telog

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.telog.TelogIncludeResponse
import com.welvavex.unity.json.work.telog.TelogRecorder
import com.welvavex.unity.json.work.telog.TelogRecorderAndTemplates
import com.welvavex.unity.util.getText
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.ws.WebServiceException
import okhttp3.Headers
import java.io.Serializable
import java.lang.reflect.Type

/**
 * Client for recorder, battery and template calls against the Telog API rooted at baseUrl.
 */
class TelogService : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {

    /**
     * Sends one POST per model; an empty list returns before any progress message or callback.
     */
    override suspend fun postBatteryReplacementTimeInfo(
        list: List<BatteryReplacementModel>,
        progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse?>?
    ) {
        if (list.isEmpty()) {
            return
        }
        val gson = Gson()

        for (batteryReplacementModel in list) {
            // The recorder id is a path segment, so it is URL-encoded.
            val updateBatteryReplacementURL = "$baseUrl/api/recorders/" + toURLEncoded(
                batteryReplacementModel.recId
            ) + "/batteries"
            val requestBody = gson.toJson(batteryReplacementModel)
            progressDelegate?.updateProgressMessage(Platform.getInstance().getString(R.string.battery_replacement_update_progress))
            try {
                val model = executePostRequest(updateBatteryReplacementURL, requestBody)

                // A null response without an exception is only logged; the delegate hears nothing
                // and the loop goes on.
                if (model.response != null) {
                    progressDelegate?.run {
                        val response = SuccessResponse()
                        // The reported update time is the model's own replacement date, not a time
                        // from the server.
                        response.updateTime = JsonUtils.parseDate(batteryReplacementModel.replacementDate)
                        onSuccessResponse(response)
                    }
                } else {
                    LogUtils.i("Updating battery replacement time info failed for RTU ${batteryReplacementModel.recId}")
                }

            } catch (wse: WebServiceException) {
                // With a delegate the first failure ends the upload; without one the next model is tried
                progressDelegate?.run {
                    val errorResponse = ErrorResponse()
                    errorResponse.errorTitle = wse.uiMessage.title
                    errorResponse.errorMessage = Platform.getInstance().getString(R.string.er_telog_api, wse.responseCode)
                    onFailureResponse(errorResponse)
                    return
                } ?: run {
                    LogUtils.i("Updating battery replacement time info failed for RTU ${batteryReplacementModel.recId}")
                }
            }
        }
    }


    /**
     * Two GETs in order, the recorder and then its templates. Success is reported only when the
     * recorder has data and at least one template comes back.
     */
    override suspend fun getRecorderAndTemplates(
        featureDetail: FeatureDetail,
        delegate: ProgressDelegate<TelogRecorderAndTemplates, ErrorResponse>
    ) {

        try {
            val apiVersion = getApiVersion()

            // Both requests send this header, so both bodies are parsed with the include-response
            // types.
            val headers = mapOf(
                "Accept" to "application/json;format=include"
            )

            val recorderTypeToken: Type = object : TypeToken<TelogIncludeResponse.TelogIncludeRecorderResponse>() {}.type
            delegate.updateProgressMessage(getText(R.string.fetching_recorder_template_progress))
            val repUI = DomainItem.findById(featureDetail.id).externalDomainItemId
            val getFavouritesURL = "$baseUrl/api/recorders/$repUI?include=sensors,sensorports"

            val recorderResponse1 = executeGetRequest(getFavouritesURL, Headers.of(headers))

            val recorder: TelogRecorder?


            if (recorderResponse1.response != null) {
                val recorderIncludeResponse: TelogIncludeResponse.TelogIncludeRecorderResponse =
                    gson.fromJson(
                        recorderResponse1.responseBody,
                        recorderTypeToken
                    )
                if (recorderIncludeResponse.data != null) {
                    // Sensors and sensor ports are updated only for the non-legacy template API.
                    if (!apiVersion.isLegacyTemplateApi) {
                        updateSensorsAndSensorPorts(recorderIncludeResponse)
                    }
                    recorder = recorderIncludeResponse.data

                } else {
                    val error = ErrorResponse()
                    error.errorMessage = getText(R.string.no_recorder_found)
                    delegate.onFailureResponse(error)
                    return
                }
            } else {
                // The error here carries neither title nor message.
                delegate.onFailureResponse(ErrorResponse())
                return
            }

            // A feature that is not a DomainItemDetail sends both template filters empty.
            var productType = ""
            var productFamily = ""
            if (featureDetail is DomainItemDetail) {
                productType = featureDetail.values["productType"]?.toString() ?: ""
                productFamily = featureDetail.values["productFamily"]?.toString() ?: ""
            }

            val templateURL =
                "$baseUrl/api/recorders/?template=true&productType=$productType&productFamily=$productFamily&include=sensors,sensorports"

            val templatesTypeToken: Type = object : TypeToken<TelogIncludeResponse.TelogIncludeRTUResponse>() {}.type

            val recorderResponse = executeGetRequest(templateURL, Headers.of(headers))
            if (recorderResponse.response != null) {
                val telogIncludeRTUResponse: TelogIncludeResponse.TelogIncludeRTUResponse =
                    gson.fromJson(recorderResponse.responseBody, templatesTypeToken)

                if (telogIncludeRTUResponse.data.isNotEmpty()) {
                    if (!apiVersion.isLegacyTemplateApi) {
                        updateSensorsAndSensorPorts(telogIncludeRTUResponse)
                    }
                    // Every path that leaves recorder unassigned or null has already returned, so
                    // the assertion holds here.
                    val camp = TelogRecorderAndTemplates(recorder!!, telogIncludeRTUResponse.data,apiVersion.isLegacyTemplateApi)
                    delegate.onSuccessResponse(camp)
                } else {
                    val error = ErrorResponse()
                    error.errorMessage = getText(R.string.no_templates_found)
                    delegate.onFailureResponse(error)
                }

            } else {
                delegate.onFailureResponse(ErrorResponse())
            }

        } catch (wse: WebServiceException) {
            val errorResponse = ErrorResponse()
            errorResponse.errorTitle = wse.uiMessage.title
            errorResponse.errorMessage = Platform.getInstance().getString(R.string.er_telog_api, wse.responseCode)
            delegate.onFailureResponse(errorResponse)
            // The delegate is told of the failure before this log line is written.
            LogUtils.w("No Templates found for RTU ${featureDetail["recType"]}", wse)
        }
    }


}
