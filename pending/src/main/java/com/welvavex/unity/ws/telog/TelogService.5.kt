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
import kotlin.reflect.full.memberProperties

class TelogService : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI
{
    // Attaches linked sensors and port names to each recorder of an RTU response. The sensor pass
    // must run before the port pass, because port names are written onto the sensors it attaches.
    private fun updateSensorsAndSensorPorts(includeResponse: TelogIncludeResponse.TelogIncludeRTUResponse)
    {
        val templateProps = TelogRecorder::class.memberProperties
        // Sensors
        val sensorKeyProperties = mutableListOf<String>().run {
            includeResponse.linked.sensors.relationKeys.forEach { add(it) }
            this
        }
        includeResponse.data.forEach { recorder ->
            var key = ""
            // The key is the relation key values joined by '|'. With relation keys ["id", "x"] and
            // id "42", the key is "42|". A relation key that names no TelogRecorder property makes
            // first throw NoSuchElementException.
            sensorKeyProperties.forEachIndexed { i, prop ->
                // every relation key must name a property of the model
                key += templateProps.first { it.name == prop }.let { templateProp ->
                    when (templateProp.name) {
                        // only the id contributes a value to the key
                        "id" -> recorder.id
                        else -> ""
                    }
                }
                if (i < sensorKeyProperties.size - 1) key += '|'
            }
            // A missing or empty relation entry leaves the recorder's sensors unchanged. Relation
            // ids without a model are skipped.
            includeResponse.linked.sensors.relations[key]?.let { sensorRelations ->
                if (sensorRelations.any()) {
                    recorder.sensors = mutableListOf<TelogSensor>().also { sensorsWithNames ->
                        sensorRelations.forEach { // collect the linked sensor models
                            includeResponse.linked.sensors.models[it]?.let { sensor ->
                                sensorsWithNames.add(sensor)
                            }
                        }
                    }
                }
            }
        }
        // Sensor Ports
        val sensorPortKeyProperties = mutableListOf<String>().run {
            includeResponse.linked.sensorports.relationKeys.forEach { add(it) }
            this
        }
        includeResponse.data.forEach { recorder ->
            var key = ""
            sensorPortKeyProperties.forEachIndexed { i, prop ->
                // every relation key must name a property of the model
                key += templateProps.first { it.name == prop }.let { templateProp ->
                    when (templateProp.name) {
                        // only the id contributes a value to the key
                        "id" -> recorder.id
                        else -> ""
                    }
                }
                if (i < sensorPortKeyProperties.size - 1) key += '|'
            }
            includeResponse.linked.sensorports.relations[key]?.let { relations ->
                if (relations.any()) {
                    // A linked port with a null portId throws at the !! below. Ports sharing a
                    // port id keep only the last one.
                    val sensorPortsByPortId = mutableMapOf<Long, TelogSensorPort>().also { sensorPortsByPortId -> // key by the port id
                        relations.forEach { // collect the linked sensor port models
                            includeResponse.linked.sensorports.models[it]?.let { sensorPort ->
                                sensorPortsByPortId[sensorPort.portId!!] = sensorPort
                            }
                        }
                    }
                    // Relies on the sensor pass above. A sensor whose port id matches no port gets
                    // a null name, replacing any earlier one.
                    recorder.sensors?.let { sensors ->
                        sensors.forEach { sensor -> // for each sensor set the name of the sensor's port from the port matching by port id
                            sensor.sensorPortName = sensorPortsByPortId[sensor.sensorPort]?.portName
                        }
                    }
                }
            }
        }
    }

    // The same join for a single recorder response. The sensor list must be in place before the
    // port names are set.
    private fun updateSensorsAndSensorPorts(includeResponse: TelogIncludeResponse.TelogIncludeRecorderResponse)
    {
        val templateProps = TelogRecorder::class.memberProperties
        // Sensors
        val sensorKeyProperties = mutableListOf<String>().run {
            includeResponse.linked.sensors.relationKeys.forEach { add(it) }
            this
        }
        var key = ""
        sensorKeyProperties.forEachIndexed { i, prop ->
            // every relation key must name a property of the model
            key += templateProps.first { it.name == prop }.let { templateProp ->
                when (templateProp.name) {
                    // only the id contributes a value to the key
                    "id" -> includeResponse.data.id
                    else -> ""
                }
            }
            if (i < sensorKeyProperties.size - 1) key += '|'
        }
        includeResponse.linked.sensors.relations[key]?.let { sensorRelations ->
            if (sensorRelations.any()) {
                val sensorsWithNames = mutableListOf<TelogSensor>()
                sensorRelations.forEach { // collect the linked sensor models
                    includeResponse.linked.sensors.models[it]?.let { sensor ->
                        sensorsWithNames.add(sensor)
                    }
                }
                includeResponse.data.sensors = sensorsWithNames
            }
        }
        // Sensor Ports
        val sensorPortKeyProperties = mutableListOf<String>().run {
            includeResponse.linked.sensorports.relationKeys.forEach { add(it) }
            this
        }
        // key still holds the sensor key, so it must be cleared before the port key is built.
        key = ""
        sensorPortKeyProperties.forEachIndexed { i, prop ->
            // every relation key must name a property of the model
            key += templateProps.first { it.name == prop }.let { templateProp ->
                when (templateProp.name) {
                    // only the id contributes a value to the key
                    "id" -> includeResponse.data.id
                    else -> ""
                }
            }
            if (i < sensorPortKeyProperties.size - 1) key += '|'
        }
        includeResponse.linked.sensorports.relations[key]?.let { relations ->
            if (relations.any()) {
                val sensorPortsByPortId = mutableMapOf<Long, TelogSensorPort>()
                .also { sensorPortsByPortId -> // key by the port id
                    relations.forEach { // collect the linked sensor port models
                        includeResponse.linked.sensorports.models[it]?.let { sensorPort ->
                            sensorPortsByPortId[sensorPort.portId!!] = sensorPort
                        }
                    }
                }
                includeResponse.data.sensors?.let { sensors ->
                    sensors.forEach { sensor -> // for each sensor set the name of the sensor's port from the port matching by port id
                        sensor.sensorPortName =
                            sensorPortsByPortId[sensor.sensorPort]?.portName
                    }
                }
            }
        }
    }

    /**
     * Applies a recorder template to an RTU
     * @param rtuDomainItemId - to which rtu to apply this to
     * @param templateName - template to apply
     * @param delegate - report back to caller the result of the request
     *
     * @see TelogRecorder
     */
    override suspend fun setTemplateForRTU(
        rtuDomainItemId: String,
        templateName: String,
        delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ) {

        delegate.updateProgressMessage(getText(R.string.applying_template))
        val url = baseUrl + "/api/recorders/" + rtuDomainItemId
        // gson.toJson quotes and escapes the template name, so any name yields a valid JSON
        // string.
        val jsonString = """
                        {
                            "sourceTemplateId" : ${gson.toJson(templateName)}
                        }
                        """.trimIndent()
        try {
            val response = executePutRequest(url, jsonString)
            // Gson returns null for an empty body, which leads to the failure path below.
            val result = gson.fromJson<TelogRecorder>(response.responseBody, object : TypeToken<TelogRecorder>() {}.type)
            if (result != null) {
                delegate.onSuccessResponse(result)
                return
            }
            // if we get here the return was bad, so fake up an error
            val errorResponse = ErrorResponse()
            // Unlike the exception path, this path sets no errorTitle.
            errorResponse.errorMessage = getText(R.string.apply_template_error)
            delegate.onFailureResponse(errorResponse)
        } catch (e: WebServiceException) {
            // the request failed, so report a generic error
            val errorResponse = ErrorResponse()
            errorResponse.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
            errorResponse.errorMessage = getText(R.string.apply_template_error)
            delegate.onFailureResponse(errorResponse)
            // The caller sees only the generic error; the exception itself goes only to the log.
            LogUtils.w("Setting Template $templateName For RTU $rtuDomainItemId failed", e)
        }
    }
}
