package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.telog.TelogSite
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException

import java.io.Serializable

import org.joda.time.DateTime

class TelogService : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI
{


    override suspend fun setPendingRecordersEnableDormantMode(pendingRecorderId: String,
                                                              enableDormantMode: Boolean): Answer<String>
    {
        // The Boolean is interpolated as a bare JSON literal, true or false, not as a quoted
        // string.
        val updateDormantModeBody = """
                        {
                            "enableDormantMode" : $enableDormantMode
                        }
                        """.trimIndent()
        return put("/api/pendingrecorders/$pendingRecorderId", updateDormantModeBody)
    }

    override suspend fun setEnableDormantMode(recorderId: String,
                                              enableDormantMode: Boolean): Answer<String>
    {
        val updateDormantModeBody = """
                        {
                            "enableDormantMode" : $enableDormantMode
                        }
                        """.trimIndent()
        return put("/api/recorders/${recorderId.toURLEncoded()}", updateDormantModeBody)
    }

    override suspend fun enableDormantMode(rtuDomainItemId: String,
                                           delegate: ProgressDelegate<SuccessResponse, ErrorResponse>,
                                           enableDormantMode: Boolean)
    {
        delegate.updateProgressMessage(Platform.getInstance().getString(R.string.rtu_enabling_dormant_mode))

        // The execute* helpers take an absolute URL, so baseUrl is prepended here, unlike the
        // relative paths given to put and get.
        val url = baseUrl + "/api/recorders/" + rtuDomainItemId.toURLEncoded()

        val enableDormantModeBody =
                """
                        {
                            "enableDormantMode" : $enableDormantMode
                        }
                        """.trimIndent()

        try {
            val enableDormantModeAnswer = executePutRequest(url, enableDormantModeBody)
            // When the response is null, the delegate gets neither a success nor a failure
            // callback.
            if(enableDormantModeAnswer.response != null) {

                LogUtils.i("Enabled dormant mode for RTU $rtuDomainItemId was successfull")

                // Runs only after the server accepted the change, and before the delegate hears of
                // success.
                postEnableDormantMode(rtuDomainItemId,enableDormantMode)

                val successResponse = SuccessResponse()
                successResponse.rtuDomainItemId = rtuDomainItemId
                delegate.onSuccessResponse(successResponse)
            }
        } catch (e: WebServiceException)
        {
            LogUtils.i("RTU $rtuDomainItemId enabling dormant mode failed")
            val counterError = ErrorResponse()
            counterError.errorTitle = e.uiMessage?.title ?:
               Platform.getInstance().getString(R.string.er_generic_title)

            counterError.errorMessage =  e.uiMessage?.message ?:
               Platform.getInstance().getString(R.string.rtu_enabling_dormant_mode_failed)

            // Dormant-mode failures are reported without offering a retry.
            counterError.showRetry = false
            delegate.onFailureResponse(counterError)
        }
    }

    override suspend fun getSiteByName(name: String): Answer<String>
    {
       return get("/api/sites?name=$name")
    }

    override suspend fun createSite(siteValuesMap: Map<String, Any>,
                                    rtuDomainItem: DomainItem,
                                    progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>):Unit
    {
        // Throws if the map holds no String under "name".
        val siteName = siteValuesMap["name"] as String
        // An existing site with the same name ends the flow before any POST, and no retry is
        // offered.
        val siteExists = siteExists(progressDelegate,siteName)
        if (siteExists)
        {
            onFailureResponse(progressDelegate,
                              message = Platform.getInstance().getString(R.string.er_site_validation_failed),
                              showRetry = false)
            return
        }
        else
        {
            try
            {
                progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.create_site))
                val postSiteBody = gson.toJson(siteValuesMap)
                val url = "$baseUrl/api/sites"
                val createSiteAnswer = executePostRequest(url, postSiteBody)

                // An empty body or a body that parses to null ends the flow silently, with no
                // delegate callback.
                if (createSiteAnswer.responseBody == null)
                {
                    return
                }
                val resultSiteObject: TelogSite =
                        gson.fromJson(createSiteAnswer.responseBody!!, object : TypeToken<TelogSite>() {}.type)
                                ?: return

                LogUtils.i("Created Site successfully site ID ${resultSiteObject.id}")

                val module = Module[State.getInstance().currentModuleId]

                // The site is stored under the current module's subTenant before the RTU is
                // assigned. If storing fails, the site already exists on the server, so the error
                // says assignment failed and offers no retry.
                val siteDomainItem = saveSite(resultSiteObject, module.subTenant)
                if (siteDomainItem == null)
                {
                    onFailureResponse(progressDelegate,
                                      message = Platform.getInstance()
                                              .getString(R.string.er_site_created_assign_rtu_failed),
                                      showRetry = false)
                    return
                }
                val assignRTUToSiteUrl = "$baseUrl/api/sites/${resultSiteObject.id}/recorderAssignments"
                progressDelegate.updateProgressMessage(
                        Platform.getInstance().getString(R.string.assign_rtu_site_progress))
                val externalRTUStringId = rtuDomainItem.externalDomainItemId
                // The assignment is keyed by the RTU's external id, not its local id.
                val assignSiteRTUAnswer = assignRTUToSite(siteDomainItem,
                                                          externalRTUStringId,
                                                          assignRTUToSiteUrl)

                val siteObjectName = siteDomainItem["name"] as String
                if (assignSiteRTUAnswer)
                {
                    val response = SuccessResponse()
                    response.siteName = siteObjectName
                    response.rtuDomainItemId = rtuDomainItem.externalDomainItemId
                    response.updatedRtuGeometry = siteDomainItem.geometry
                    progressDelegate.onSuccessResponse(response)
                }
                else
                {
                    val counterError = ErrorResponse()
                    counterError.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                    counterError.errorMessage = Platform.getInstance()
                            .getString(R.string.er_assign_rtu_to_site_failed)
                    // Unlike the earlier failures, a failed assignment can be retried.
                    counterError.showRetry = true
                    progressDelegate.onFailureResponse(counterError)
                }
            } catch (e: WebServiceException)
            {
                 val message =  e.uiMessage.message ?:Platform.getInstance()
                        .getString(R.string.er_site_creation_failed)
                // Any web-service error from the create, store or assign steps is reported as
                // retryable.
                onFailureResponse(progressDelegate,message =  message, showRetry = true)
            }
        }
    }

    override suspend fun getCallStatus(recorderId: String): Answer<CallStatus>
    {
        return get("/api/recorders/${recorderId.toURLEncoded()}/callstatus")
    }

    override suspend fun getCallStatusUpdateTime(recorderId: String): Answer<DateTime>
    {
        var updateTime: DateTime? = null
        return try
        {
            val url = baseUrl + "/api/recorders/" + recorderId.toURLEncoded() + "/callstatus"

            val answer = executeGetRequest(url)
            if (answer.responseBody != null)
            {
                val callStatus: CallStatus? = gson.fromJson(answer.responseBody!!, object : TypeToken<CallStatus>() {}.type)

                // The update time stays null when the body is empty, parses to null, or has no
                // updateTime; the answer then holds null.
                updateTime = if (callStatus?.updateTime == null) null else DateTime(callStatus.updateTime)
            }
            Answer(updateTime)
        } catch (e: WebServiceException)
        {
            if (e.errorStatus == WebServiceException.ErrorStatus.NOT_FOUND)
            {
                LogUtils.e("HTTP ERROR: GET_CALL_STATUS_UPDATE_TIME (404 not found...)")
                // A 404 is not treated as an error here: the answer carries the current time as
                // the update time.
                Answer(DateTime())
            }
            else
            {
                LogUtils.e("HTTP ERROR: GET_CALL_STATUS_UPDATE_TIME: (error code = ${e.errorStatus})")
                // For any other web-service failure, the answer is built from the response code
                // instead of a time.
                Answer(e.getResponseCode())
            }
        }
    }

}
