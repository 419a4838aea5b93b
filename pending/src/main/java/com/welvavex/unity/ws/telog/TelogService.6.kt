package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.json.work.telog.TelogIncludeResponse
import com.welvavex.unity.json.work.telog.TelogRecorder
import com.welvavex.unity.util.getText
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException
import java.io.Serializable
import okhttp3.Headers

class TelogService : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {

    override suspend fun setTemplateForRTU(rtuDomainItemId: String, templateSettings: TemplateSettings, delegate: ProgressDelegate<TelogRecorder, ErrorResponse>){
        delegate.updateProgressMessage(getText(R.string.applying_template))
        val url = baseUrl + "/api/recorders/$rtuDomainItemId/config"
        // The preserve and disable flags go in as bare JSON booleans. Only the template id is
        // quoted as a string.
        val body = """
                        {
                            "otherRecId": "${templateSettings.templateId}",
                            "preserveCommunications": ${templateSettings.preserveCommunications},
                            "preserveChannelAndSensor": ${templateSettings.preserveChannelAndSensor},
                            "preserveSensorConfig": ${templateSettings.preserveSensorConfig},
                            "preserveAlarm": ${templateSettings.preserveAlarms},
                            "preserveImpulse": ${templateSettings.preserveImpulse},
                            "disableAlarm": ${templateSettings.disableAlarms},
                            "disableImpulse": ${templateSettings.disableImpulse}
                        }
                        """.trimIndent()

        try {
            val jsonResponse = executePutRequest(url, body)
            val recorderTemplate: TelogRecorder? = gson.fromJson<TelogRecorder>(jsonResponse.responseBody, object : TypeToken<TelogRecorder>() {}.type)
            // A null parse result, which Gson gives for an empty body, counts as failure. This
            // path sets no error title, unlike the exception path below.
            if (recorderTemplate != null) {
                delegate.onSuccessResponse(recorderTemplate)
            } else {
                val error = ErrorResponse()
                error.errorMessage = getText(R.string.apply_template_error)
                delegate.onFailureResponse(error)
            }
        } catch (e: WebServiceException) {
            val error = ErrorResponse()
            error.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
            error.errorMessage = getText(R.string.apply_template_error)
            delegate.onFailureResponse(error)
            LogUtils.w("Setting Template " + templateSettings.templateId + " For RTU " + rtuDomainItemId + " failed", e)
        }
    }

    override suspend fun updateSensorsForRTU(rtuDomainItemId: String, sensors: List<TelogSensor>, delegate: ProgressDelegate<SuccessResponse, ErrorResponse>){
        delegate.updateProgressMessage(getText(R.string.updating_sensors))
        var success = true
        try{

            // Sensors are sent one request at a time in list order. An empty list sends nothing
            // and still reports success.
            for(sensor in sensors) {

                val url = baseUrl + "/api/recorders/$rtuDomainItemId/sensors/${sensor.sensorIndex}"
                val body = """
                            {
                                "sensorParameters": ${gson.toJson(sensor.sensorParameters)}
                            }
                            """.trimIndent()

                val sensorResponse = executePutRequest(url, body)
                val sensorTemplate: TelogSensor? = gson.fromJson<TelogSensor>(sensorResponse.responseBody, object : TypeToken<TelogSensor>() {}.type)

                if (sensorTemplate != null) {
                    LogUtils.i("Successfully updated Sensor ${sensor.sensorIndex} for RTU: $rtuDomainItemId")
                } else {
                    LogUtils.w("Updating Sensor ${sensor.sensorIndex} for RTU: $rtuDomainItemId failed!")
                    success = false
                    // Stops at the first sensor whose response does not parse. Sensors already
                    // sent keep their new parameters, the rest are never sent, and a single
                    // failure is reported.
                    break
                }
            }

            if(success)
                delegate.onSuccessResponse(SuccessResponse())
            else{
                val error = ErrorResponse()
                error.errorMessage = getText(R.string.update_sensors_error)
                delegate.onFailureResponse(error)
            }
        } catch (e: WebServiceException) {
            val error = ErrorResponse()
            error.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
            error.errorMessage = getText(R.string.update_sensors_error)
            delegate.onFailureResponse(error)
            LogUtils.w("Updating Sensors For RTU " + rtuDomainItemId + " failed", e)
        }
    }

    override suspend fun getMeasurements(siteDomainItemId: String, progressDelegate: ProgressDelegate<ArrayList<SiteMeasurement>, ErrorResponse>){
        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.retreiving_site_measurements))
        val siteMeasurements = getSiteMeasurements(siteDomainItemId)
        // An empty list is reported as a failure, not as an empty success.
        if (siteMeasurements.isNotEmpty()) {
            progressDelegate.onSuccessResponse(siteMeasurements)
        } else {
            val error = ErrorResponse()
            error.errorMessage = "No SiteMeasurements found"
            progressDelegate.onFailureResponse(error)
        }
    }

    suspend fun getMeasurements(): TelogIncludeResponse<List<SiteMeasurement>>?{
        val url = baseUrl + "/api/measurements?include=measurementtypes,units,channels"
        // The body is parsed as TelogIncludeResponse, so the include format asked for here has to
        // match the types listed in the query.
        val headers = mapOf( "Accept" to "application/json;format=include")
        val jsonResponse = executeGetRequest(url, Headers.of(headers))
        // May return null. A WebServiceException is not caught here and reaches the caller.
        return gson.fromJson(jsonResponse.responseBody, object : TypeToken<TelogIncludeResponse<List<SiteMeasurement>>>() {}.type)
    }

    suspend fun getSensorChannels(): TelogIncludeResponse<List<TelogSensorChannel>>{
        val url = baseUrl + "/api/sensorchannels?include=measurements"
        val headers = mapOf( "Accept" to "application/json;format=include")
        val jsonResponse = executeGetRequest(url, Headers.of(headers))
        // A WebServiceException is not caught here and reaches the caller.
        return gson.fromJson(jsonResponse.responseBody, object : TypeToken<TelogIncludeResponse<List<TelogSensorChannel>>>() {}.type)
    }
}
