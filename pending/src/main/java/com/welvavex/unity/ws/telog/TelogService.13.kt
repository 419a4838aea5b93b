package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.Request
import java.io.Serializable

class TelogService : TelogAPIService(), Serializable, TelogAPI,
        NewTelogAPI, TelogLaunchAPI {

    /**
     * Returns null when any enabled sensor's measurement lookup fails. If the sensor list request
     * itself throws, an empty map is returned instead.
     */
    private suspend fun getRTUSmartChannelAssignmentsWithInclude(recorderId: String): HashMap<Int, Int>? {
        val channelAssignmentsMap = HashMap<Int, Int>()
        val url = baseUrl+"/api/recorders/"+recorderId.toURLEncoded()+"/sensors"

        try {
            val response = executeGetRequest(url)
            response.responseBody?.let {
                val sensorType = object : TypeToken<ArrayList<Sensor>>() {}.type
                val sensors = gson.fromJson<ArrayList<Sensor>>(it, sensorType)
                sensors?.let { sensorList ->
                    sensorList.forEach {
                        if (it.enabled) {
                            // A sensor without an index is queried as index 0.
                            val status = getSmartChannelMeasurements(recorderId, it.sensorIndex ?: 0L, channelAssignmentsMap)
                            if(status is ErrorResponse){
                                return null
                            }
                        }
                    }
                }
            }
        } catch (e: WebServiceException) {
            return channelAssignmentsMap
        }
        return channelAssignmentsMap
    }

    private suspend fun getSmartChannelMeasurements(recorderId: String, sensorIndex: Long, channelAssignmentsMap:HashMap<Int,Int>): Any? {

        return withContext(Dispatchers.IO){
            // Define the base URL
            val baseUrlMeasurements =
                baseUrl + "/api/recorders/" + recorderId.toURLEncoded() + "/sensors/" + sensorIndex + "/channels?include=measurements"

            // The format=include Accept header goes with include=measurements on the request that
            // fills the linked relations block.
            val headersMap = mapOf("Accept" to "application/json;format=include")

            val request = Request.Builder()
                .url(baseUrlMeasurements)
                .get()
                .headers(Headers.of(headersMap)) // Set the Accept header
                .build()
            val response = client.newCall(request).execute()

            // The body of this direct call is read and discarded
            response.body?.string()

            try {
                val response = executeGetRequest(baseUrlMeasurements, Headers.of(headersMap))
                val body = response.responseBody ?: return@withContext ErrorResponse()
                val itemType = object : TypeToken<SmartMeasurementsResponse>() {}.type
                val dataItems = gson.fromJson<SmartMeasurementsResponse>(body, itemType)

                dataItems?.let { dataItem ->
                    dataItem.data?.let { list ->
                        list.forEach() { result ->
                            val enabled = result["enabled"] as Boolean
                            if (enabled) {
                                dataItem.linked?.measurements?.relations?.let { map ->
                                    for ((key, value) in map) {
                                        // Relation keys carry the channel id before the first "|".
                                        // The entry applies only when that id parses as an Int
                                        // equal to this channel's channelIndex. For example, key
                                        // "3|x" with channelIndex 3 stores 3 -> value[0].
                                        val chnlId = key.split("|")[0]
                                        val channelIndex=(result["channelIndex"] as Number).toInt()
                                        val matchingKey = chnlId.toIntOrNull()?.takeIf {
                                            channelIndex == it
                                        }

                                        matchingKey?.let { chnIndex ->
                                            val unitType=(value[0]as String).toInt()
                                            channelAssignmentsMap[chnlId.toInt()]=unitType
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: WebServiceException) {
                return@withContext ErrorResponse()
            }


        }
    }

    /**
     * Callers receive either the channel list or an ErrorResponse and must check the type.
     */
    private suspend fun getChannelConfig(rtuDomainItemId: String): Any {
        val channelConfigList = ArrayList<RTUChannel>()
        val url = baseUrl+"/api/recorders/"+rtuDomainItemId.toURLEncoded()+"/channels"

        try {
            val response = executeGetRequest(url)
            // A missing body yields an empty list, while a body that parses to null yields a
            // bad-response error.
            response.responseBody?.let {
                val channelType = object : TypeToken<ArrayList<RTUChannel>>() {}.type
                val channels = gson.fromJson<ArrayList<RTUChannel>>(it, channelType)
                channels?.let {
                    // Only enabled channels with an id below 10000 are kept. A null id throws
                    // here.
                    channelConfigList.addAll(it.filter { channel -> channel.enabled && channel.id!! < 10000 } as Collection<RTUChannel>)
                } ?: return ErrorResponse().apply {
                    errorTitle = Platform.getInstance().getString(R.string.er_bad_response_title)
                    errorMessage = Platform.getInstance().getString(R.string.er_bad_response_general)
                }
            }
        } catch (e: WebServiceException) {
            LogUtils.i("Retrieving RTU channels failed for RTU $rtuDomainItemId with response code ${e.responseCode}", e)
            return ErrorResponse().apply {
                errorMessage = e.uiMessage?.message
                errorTitle = e.uiMessage?.title
            }
        }
        return channelConfigList
    }
}

data class AdCollectionsToUpdate(var add:HashSet<String>? ,var update: HashSet<String>?,var remove: HashSet<String>)
