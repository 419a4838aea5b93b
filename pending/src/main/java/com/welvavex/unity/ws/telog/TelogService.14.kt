package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.ws.TelogRTUPullTask
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TelogService : Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI,
    TelogAPIService() {

    /**
     * Stays null until assigned; updateDB depends on it.
     */
    private var rtuWorkOrderTypeId: Long? = null

    /**
     * Returns list of telog RTU channels valid for recorder domain item ID
     * arg: String rtuDomainItemId
     * return: ArrayList<RTUChannel>, or ErrorResponse on failure
     */
    private suspend fun getRTUChannels(rtuDomainItemId: String): Any {
        // Returns ArrayList<RTUChannel> on success or ErrorResponse on failure, so the result must
        // be type-checked.
        val rtuChannelList = ArrayList<RTUChannel>()
        var recorderId = rtuDomainItemId
        var response : HttpResponseModel

        val sb = StringBuilder()
        sb.append(baseUrl)
        sb.append("/api/recorders/")
        sb.append(toURLEncoded(recorderId))
        sb.append("/channels")

        try {
            response = executeGetRequest(sb.toString()) as HttpResponseModel

            val responseBody = response.responseBody
            // A response with no body yields an empty list, not an error; only a body that parses
            // to null counts as a bad response.
            if (responseBody != null) {
                val responseType = object : TypeToken<ArrayList<RTUChannel>>() {}.type
                val rtuChannels = gson.fromJson<ArrayList<RTUChannel>>(responseBody, responseType)

                if (rtuChannels != null) {
                    // Only enabled channels with an id below 10000 are kept; a channel with a null
                    // id throws here.
                    val enabledRTUChannels = rtuChannels.filter { it.enabled && it.id!! < 10000 }
                    rtuChannelList.addAll(enabledRTUChannels)
                } else {
                    return ErrorResponse().apply {
                        errorTitle = Platform.getInstance().getString(R.string.er_bad_response_title)
                        errorMessage = Platform.getInstance().getString(R.string.er_bad_response_general)
                    }
                }
            }
        } catch (e: WebServiceException) {
            // Only the response code is logged; the UI title and message go back in the
            // ErrorResponse.
            LogUtils.i("Retrieving RTU channels failed for RTU " + rtuDomainItemId + " with " + "response code " + e.responseCode)
            return ErrorResponse().apply {
                errorMessage = e.uiMessage?.message
                errorTitle = e.uiMessage?.title
            }
        }

        return rtuChannelList
    }

    /**
     * Returns list of telog smart channels valid for recorder domain item ID
     * arg: String rtuDomainItemId
     * return: ArrayList<RTUChannel>, or ErrorResponse on failure
     */
    private suspend fun getRTUSmartChannel(rtuDomainItemId: String): Any {
        var recorderId = rtuDomainItemId
        var rtuChannelList = ArrayList<RTUChannel>()
        var sensorChannelsList : ArrayList<RTUChannel>
        val sb = StringBuilder()
        sb.append(baseUrl)
        sb.append("/api/recorders/")
        sb.append(toURLEncoded(recorderId))
        sb.append("/sensors")
        try {
            val response = executeGetRequest(sb.toString()) as HttpResponseModel
            val responseBody = response.responseBody
            val responseType = object : TypeToken<ArrayList<Sensor>>() {}.type
            // Gson returns null for a null body, so an empty sensors response ends up as the
            // bad-response error below.
            val sensorList = gson.fromJson<ArrayList<Sensor>>(responseBody, responseType)

            if (sensorList != null) {
                for (sensor in sensorList) {
                    if (!sensor.enabled) continue

                    // One request per enabled sensor; a null index falls back to 0.
                    val sensorChannelResponse = getSensorChannels(recorderId, sensor?.sensorIndex ?: 0L)

                    // The first sensor that fails aborts the whole lookup and returns its error,
                    // dropping channels already collected.
                    when(sensorChannelResponse){
                        is ErrorResponse -> return sensorChannelResponse
                        else -> {
                            sensorChannelsList = sensorChannelResponse as ArrayList<RTUChannel>

                            rtuChannelList.addAll(sensorChannelsList)
                        }
                    }

                }
            } else {
                return ErrorResponse().apply {
                    errorTitle = Platform.getInstance().getString(R.string.er_bad_response_title)
                    errorMessage = Platform.getInstance().getString(R.string.er_bad_response_general)
                }
            }

        } catch (e: WebServiceException) {
            LogUtils.i("Retrieving RTU smart channels failed for RTU " + rtuDomainItemId + " with " + "response code " + e.responseCode)
            return ErrorResponse().apply {
                errorMessage = e.uiMessage?.message
                errorTitle = e.uiMessage?.title
            }
        }
        return rtuChannelList
    }

    /**
     * Returns ArrayList<RTUChannel> or ErrorResponse; callers must check the type with "is" before
     * casting.
     */
    private suspend fun getSensorChannels(recorderId: String, sensorIndex: Long) : Any =
        withContext(Dispatchers.IO) {
            var response : HttpResponseModel
            val sb = StringBuilder()
            sb.append(baseUrl)
            sb.append("/api/recorders/")
            sb.append(toURLEncoded(recorderId))
            sb.append("/sensors/")
            sb.append(sensorIndex)
            sb.append("/channels")

            try {
                response = executeGetRequest(sb.toString()) as HttpResponseModel

                // An empty body counts as a sensor with no channels.
                val responseBody = response.responseBody ?: return@withContext ArrayList<RTUChannel>()

                val responseType = object : TypeToken<List<Map<String, Any>>>() {}.type
                val sensorChannels = gson.fromJson<List<Map<String, Any>>>(responseBody, responseType)
                    ?: return@withContext ErrorResponse().apply {
                        errorTitle = Platform.getInstance().getString(R.string.er_bad_response_title)
                        errorMessage = Platform.getInstance().getString(R.string.er_bad_response_general)
                    }

                val rtuChannelList = ArrayList<RTUChannel>()
                for (sc in sensorChannels) {

                    // Disabled channels are skipped before any field is read.
                    if (!(sc["enabled"] as Boolean)) continue

                    val rtuChannel = RTUChannel()
                    try {
                        // Gson reads JSON numbers in a Map<String, Any> as Double, so the index
                        // and type go through Number.toInt(); a channel with a missing or wrongly
                        // typed field is skipped, not reported.
                        rtuChannel.id = (sc["channelIndex"] as Number).toInt()
                        rtuChannel.enabled = true
                        rtuChannel.description = sc["channelName"] as String
                        rtuChannel.type = (sc["chnlType"] as Number).toInt()
                    } catch (ex: Exception) {
                        continue
                    }
                    rtuChannelList.add(rtuChannel)
                }
                return@withContext rtuChannelList
            } catch (e: WebServiceException) {
                return@withContext ErrorResponse().apply {
                    errorMessage = e.uiMessage?.message
                    errorTitle = e.uiMessage?.title
                }
            }
        }

    private fun updateDB(rtuDomainItemId: String, siteDomainItem: DomainItem, oldRtuDomainItem: DomainItem?) {
        val relationshipItems = ArrayList<DomainItemRelationship>()
        LogUtils.i("assigning rtu to site $rtuDomainItemId , ${siteDomainItem.id}")
        // rtuWorkOrderTypeId must be set before this is called, or the !! throws.
        val rtuDomainItem = DomainItem.findByRelatedIdAndType(rtuDomainItemId, rtuWorkOrderTypeId!!)

        // The new site-RTU relationships are only built in memory here; they are inserted after
        // the site's existing relationships are deleted, so the delete cannot remove them.
        TelogRTUPullTask.relateSiteAndRTU(siteDomainItem, rtuDomainItem, relationshipItems)
        siteDomainItem["status"] = TelogRTUPullTask.Site_Status_InService

        // An old RTU, if given, is removed from the site
        oldRtuDomainItem?.let { oldRtu ->
            postUninstallOrReplaceRTUFromSite(oldRtu, ArrayList())
        }
        // remove existing relationships of the site
        WorkData.deleteTelogRTUDomainItemRelationship(siteDomainItem.id)

        // call final database updates
        DomainItemRelationship.TABLE.bulkInsert(false, relationshipItems)
        DomainItem.updateTelogDomainItems(listOf(siteDomainItem, rtuDomainItem))
    }

    /**
     * A null site only loses the RTU's relationships; a given site is marked out of service and
     * saved along with the uninstall.
     */
    private fun postUninstallRTUFromSite(recorderDomainItem: DomainItem, siteDomainItem: DomainItem?) {
        LogUtils.i("Delete assignment of RTU " + recorderDomainItem.id + " to the corresponding site")
        val domainItems = ArrayList<DomainItem>()

        siteDomainItem?.let {
            with(it.values) {
                put("status", TelogRTUPullTask.Site_Status_Out_Of_Service)
            }
            domainItems.add(siteDomainItem)
        }

        // remove existing relationships of the RTU
        WorkData.deleteTelogRTUDomainItemRelationship(recorderDomainItem.id)

        postUninstallOrReplaceRTUFromSite(recorderDomainItem, domainItems)
    }
}
