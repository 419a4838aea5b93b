package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException
import java.io.Serializable
import okhttp3.Headers

class TelogService: TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {

    private suspend fun getRTUChannelAssignmentsWithInclude(rtuId: String): HashMap<Int, Int>? {
        val channelAssignmentsMap = HashMap<Int, Int>()
        val url = "${getBaseUrl()}/api/recorders/${toURLEncoded(rtuId)}/channels?include=measurements"
        try {
            val headers = mapOf("Accept" to "application/json;format=include")
            val response = executeGetRequest(url, Headers.of(headers))
            response.responseBody?.let {
                val type = object : TypeToken<ChannelMeasurementsResponse>() {}.type
                // An unparsable or empty body yields an empty map rather than null, so callers see
                // "no assignments" instead of a failure.
                val channelMeasurementsResponse = getGson().fromJson<ChannelMeasurementsResponse>(it, type) ?: return HashMap()
                channelMeasurementsResponse.let {
                    // Disabled channels get no entry, even if relations exist for them.
                    it.data?.forEach { channel ->
                        if (channel.enabled) {
                            // Relation keys look like "<channelId>|...", the first value is the measurement id
                            channelMeasurementsResponse.linked?.measurements?.relations?.forEach {
                                // A key without "|" is compared as a whole.
                                val chnl = it.key.split("|")[0]
                                if(chnl == channel.id.toString()){
                                    // Later relations for the same channel overwrite earlier ones,
                                    // so the last match wins, and only the first value of each
                                    // relation is used.
                                    channelAssignmentsMap[channel.id!!] = it.value[0].toInt()
                                }
                            }
                        }
                    }
                }
            }

        } catch (e: WebServiceException) {
            // Return whatever assignments were collected so far
        }
        return channelAssignmentsMap
    }

    /*
    POST /api/recorders/{recorderId}/assignments?autoAssignChannels=true&preview=true

    {
    "siteId" : <siteId>
    }
 */
    override suspend fun getRecorderAutoChannelAssignments(
        recorderId: String,
        siteId: String
    ): Answer<String> {
        val sb = StringBuilder()

        // siteId is inserted without quotes, so the body is valid JSON only when siteId is
        // numeric.
        sb.append(
            """
                        {
                            "siteId" : $siteId
                        }
                        """.trimIndent()
        )
        val jsonString = sb.toString()

        return post(
            "/api/recorders/${toURLEncoded(recorderId)}/assignments?autoAssignChannels=true&preview=true",
            jsonString
        )
    }

    override suspend fun getAutoMatchChannelAssignmentForRTU(
        rtuDomainItemId: String,
        siteDomainItemId: String,
        progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
    ) {
        // A null result is reported as a failure with an empty ErrorResponse, and
        // onSuccessResponse is not called.
        val channelAssignments: Map<Int, Int> =  getRTUChannelAssignmentsForAutoMatch(
            url = "${getBaseUrl()}/api/recorders/${toURLEncoded(rtuDomainItemId)}/assignments?autoAssignChannels=true&preview=true",
            siteId = siteDomainItemId
        ) ?: return progressDelegate.onFailureResponse(ErrorResponse())

        progressDelegate.onSuccessResponse(channelAssignments)
    }

    override suspend fun assignChannelsForRTU(
        rtuDomainItemId: String,
        progressDelegate: ProgressDelegate<ArrayList<RTUChannel>, ErrorResponse>
    ) {
        var errorResponse: ErrorResponse? = null
        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.preparing_rtu_install))

        val channelList = ArrayList<RTUChannel>()
        val channelResponse = getRTUChannels(rtuDomainItemId)
        if (channelResponse is ErrorResponse) errorResponse = channelResponse

        val smartChannelResponse = getRTUSmartChannel(rtuDomainItemId)
        // Both requests always run. If both fail, the smart-channel error replaces the first one
        // and is the one reported.
        if (smartChannelResponse is ErrorResponse) errorResponse = smartChannelResponse

        // The casts rely on every non-ErrorResponse result being an ArrayList<RTUChannel>. Regular
        // channels come before smart channels in the reported list.
        errorResponse?.let { progressDelegate.onFailureResponse(errorResponse) } ?: run {
            channelList.addAll(channelResponse as ArrayList<RTUChannel>)
            channelList.addAll(smartChannelResponse as ArrayList<RTUChannel>)
            progressDelegate.onSuccessResponse(channelList)
        }
    }

    /*
      Manual channel assignment based on rtu's channels and meters(trailers)
       PUT /api/recorders/{recorderId}/assignments?autoAssignChannels=false&preview=false
            {
                "siteId": <siteId>,
                "channelAssignments":[
                    {
                    "channelId": 31,
                     "measurementId": 2
                     }
                ]
            }
  */

    override suspend fun setRecorderChannelAssignments(
        recorderId: String, siteId: String,
        channelAssignments: Map<Int, Int>
    ): Answer<String> {
        val sb = StringBuilder()
        sb.append(
            """
                        {
                            "siteId" : $siteId,
                            "channelAssignments" : ${channelAssignmentsToJSON(channelAssignments)}
                        }
                        """.trimIndent()
        )

        val jsonString = sb.toString()

        return put("/api/recorders/${toURLEncoded(recorderId)}/assignments?autoAssignChannels=false&preview=false", jsonString)
    }

    private fun channelAssignmentsToJSON(channelAssignments:Map<Int, Int>) : String{
        // Gson names the fields channelId and measurementId. For example, mapOf(31 to 2) becomes
        // [{"channelId":31,"measurementId":2}], and an empty map becomes [].
        data class Assignment(val channelId: Int, val measurementId: Int)

        val gson = getGson()
        val assignments = channelAssignments.map {
            Assignment(it.key, it.value)
        }
        return gson.toJson(assignments)
    }

}
