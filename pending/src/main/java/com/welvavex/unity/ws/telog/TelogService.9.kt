package com.welvavex.unity.ws.telog

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException
import java.io.Serializable

class TelogService  : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {
    /**
     * A measurement id of -1 means no measurement was picked for that channel, and such entries
     * are left out of the request.
     */
    private val dummyMeasurementId = -1

    override suspend fun postAutoChannelAssignments(
        rtuDomainItemId: String,
        siteDomainItem: DomainItem,
        progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ) {
        val baseUrl = baseUrl
        val recorderId = rtuDomainItemId
        val url =
            baseUrl + "/api/recorders/" + recorderId.toURLEncoded() + "/assignments?autoAssignChannels=true&preview=false"

        // siteId is inserted without quotes, so externalDomainItemId must render as a JSON number.
        val body = """
                    {
                        "siteId" : ${siteDomainItem.externalDomainItemId}
                    }
                    """.trimIndent()
        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.sending_channel_assignments))
        try {
            val response = executePostRequest(url, body)

            // A null response body counts as a failure and gets the same retryable error as a
            // thrown WebServiceException.
            if (response.response != null) {
                // Looked up before refreshRTUAfterInstall, so the same item is passed to it and
                // reported as existingRTUDomainItemId.
                val existingRTUDomainItem = getExistingRTUDomainItemFromSite(siteDomainItem)
                refreshRTUAfterInstall(siteDomainItem, rtuDomainItemId, existingRTUDomainItem)
                progressDelegate.onSuccessResponse(SuccessResponse().apply {
                    this.rtuDomainItemId = rtuDomainItemId
                    // The cast throws if "name" is missing or not a String. Only
                    // WebServiceException is caught, so that error escapes to the caller.
                    siteName = siteDomainItem["name"] as String
                    this.existingRTUDomainItemId = existingRTUDomainItem?.externalDomainItemId
                })
            } else {
                progressDelegate.onFailureResponse(ErrorResponse().apply {
                    errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                    errorMessage = Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                    showRetry = true
                })
            }
        } catch (e: WebServiceException) {
            progressDelegate.onFailureResponse(ErrorResponse().apply {
                errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                errorMessage = Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                showRetry = true
            })
        }

    }


    /**
     * Only the first relationship row with this site as parent is used. Null means the site had no
     * child.
     */
    private fun getExistingRTUDomainItemFromSite(siteDomainItem: DomainItem): DomainItem? {
        val oldDomainItemRelationShips = DomainItemRelationship.TABLE.query(
            "parentDomainItem = ?",
            arrayOf(siteDomainItem.id.toString())
        )
        return if (oldDomainItemRelationShips.isNullOrEmpty()) null
        else DomainItem.findById(oldDomainItemRelationShips[0].childDomainItem)
    }
    override suspend fun postSelectedChannelAssignments(rtuDomainItemId:String, siteDomainItem: DomainItem, selectedChannelAssignments: Map<Int, Int>?, progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>) {
        val baseUrl = baseUrl
        val recorderId = rtuDomainItemId
        val url =
            baseUrl + "/api/recorders/" + recorderId.toURLEncoded() + "/assignments?autoAssignChannels=false&preview=false"

        val body = StringBuilder()
        body.append("""{"siteId":${siteDomainItem.externalDomainItemId},"channelAssignments":[""")
        // Records the length right after the opening bracket, so the trailing comma is stripped
        // only when at least one entry was appended. A null or empty map, or one holding only
        // skipped entries, sends "channelAssignments":[].
        val iniitialLen = body.length
        // Example: {1=5, 2=-1, 3=7} appends {"chnlId":1, "measId":5},{"chnlId":3, "measId":7}, and
        // then loses the final comma before "]}".
        selectedChannelAssignments?.entries?.forEach { (chnlId, measId) ->
            if (measId != dummyMeasurementId) { // don't send if channel wasn't chosen
                body.append("""{"chnlId":$chnlId, "measId":$measId},""")
            }
        }
        // Strip the comma off the list if there were entries added
        if (body.length > iniitialLen) body.replace(body.length-1, body.length, "");
        body.append("]}")

        LogUtils.i(body.toString())

        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.sending_channel_assignments))
        try {
            val response = executePostRequest(url, body.toString())

            if (response.response != null) {
                val existingRTUDomainItem = getExistingRTUDomainItemFromSite(siteDomainItem)
                refreshRTUAfterInstall(siteDomainItem, rtuDomainItemId, existingRTUDomainItem)
                progressDelegate.onSuccessResponse(SuccessResponse().apply {
                    this.rtuDomainItemId = rtuDomainItemId
                    siteName = siteDomainItem["name"] as String
                    this.existingRTUDomainItemId = existingRTUDomainItem?.externalDomainItemId
                })
            } else {
                progressDelegate.onFailureResponse(ErrorResponse().apply {
                    errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                    errorMessage = Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                    showRetry = true
                })
            }
        } catch (e: WebServiceException) {
            progressDelegate.onFailureResponse(ErrorResponse().apply {
                errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                errorMessage = Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                showRetry = true
            })
        }
    }


    override suspend fun copyRecorderConfig(sourceRecorderId: String, targetRecorderId: String): Answer<String> {

        // targetRecorderId goes in unquoted, while copyOldRTUConfig quotes otherRecId.
        val body = """
                        {
                            "otherRecId" : $targetRecorderId
                        }
                        """.trimIndent()
        return put("/api/recorders/${sourceRecorderId.toURLEncoded()}/config", body)
    }

    override suspend fun copyOldRTUConfig(rtuDomainItemId:String, otherRecId: String, delegate: ProgressDelegate<SuccessResponse, ErrorResponse>) {
        val baseUrl = baseUrl
        val recorderId = rtuDomainItemId
        val url = "$baseUrl/api/recorders/${recorderId.toURLEncoded()}/config"
        val body = """
                    {
                        "otherRecId" : "$otherRecId"
                    }
                    """.trimIndent()
        delegate.updateProgressMessage(Platform.getInstance().getString(R.string.sending_copy_config_info))
        try {
            val response = executePutRequest(url, body)

            // On a null response this only logs, and neither delegate callback runs.
            if (response.response != null) {

                delegate.onSuccessResponse(SuccessResponse().apply {
                    this.rtuDomainItemId = rtuDomainItemId
                })
            }
            else{
                LogUtils.i("Sending Copy RTU config for rtu $rtuDomainItemId failed")
            }
        } catch (e: WebServiceException) {
            // Unlike the assignment failures, this error sets no showRetry and uses a literal
            // message.
            delegate.onFailureResponse(ErrorResponse().apply {
                errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                errorMessage = "Sending Copy RTU config failed"
            })
            LogUtils.i("Sending Copy RTU config for rtu $rtuDomainItemId failed")
        }
    }

}
