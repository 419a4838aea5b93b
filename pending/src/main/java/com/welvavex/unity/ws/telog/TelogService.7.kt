package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.telog.TelogIncludeResponse
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException

import java.io.Serializable
import java.util.Date

import okhttp3.Headers

import org.joda.time.DateTime

class TelogService(): TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {


    private val dummyMeasurementId = 0
    private val DIAGNOSTIC_MEASUREMENT_CLASS_ID: Int = 0

    suspend fun getApiVersion(): ApiVersion {
        try {
            val url = getBaseUrl() + "/api/info"
            val httpResponse = executeGetRequest(url) as HttpResponseModel
            val response = httpResponse.responseBody
            val apiInfo: ApiInfo = gson.fromJson(response, object : TypeToken<ApiInfo>() {}.type)
            return ApiVersion(apiInfo.version)
        } catch (wse: WebServiceException) {
            // Only a missing endpoint maps to the fallback version; every other request failure is
            // rethrown to the caller.
            if (wse.errorStatus == WebServiceException.ErrorStatus.NOT_FOUND) {
                // Servers without the info endpoint report a fallback version
                return ApiVersion("-1.1")
            }
            throw wse
        }
    }

    suspend fun getSiteDocuments(lastSyncDate: Date?): List<SiteDocument> {
        var url: String
        // With a sync date, only documents modified at or after it are fetched, sent as a
        // URL-encoded ISO 8601 timestamp; without one, the full list is fetched.
        if (lastSyncDate != null) {
            url =
                getBaseUrl() + "/api/sitedocuments?modifiedTime[gte]=" + (DateTime(lastSyncDate).toString()).toURLEncoded()
        } else {
            url = getBaseUrl() + "/api/sitedocuments"
        }


        val httpResponse = executeGetRequest(url) as HttpResponseModel
        val responseBody = httpResponse.responseBody
        return gson.fromJson(responseBody, object : TypeToken<List<SiteDocument>>() {}.type)
    }


    suspend fun putSiteDocument(siteId: String, attachment: AttachmentData):Answer<String> {
        // Name, content type and description go through gson.toJson, so they arrive quoted and
        // escaped in the body.
        return put(
            "/api/sitedocuments/" + attachment.fileGlobalId, """
                        {
                            "siteId" : ${siteId},
                            "name": ${gson.toJson("${attachment.name}")},
                            "contentType": ${gson.toJson("${attachment.contentType}")},
                            "description": ${gson.toJson("${attachment.description}")}
                        }
                        
                        """.trimIndent()
        )
    }


   private suspend fun getSiteMeasurements(siteDomainItemId: String): ArrayList<SiteMeasurement> {
        try {
            val url =
                getBaseUrl() + "/api/sites/" + siteDomainItemId + "/measurements?include=measurementtypes,units&associated=false"

            val headers: MutableMap<String, String> = mutableMapOf()
            // This Accept format makes the response carry the linked measurement types and units
            // read below.
            headers.put("Accept", "application/json;format=include")
            val httpResponse = executeGetRequest(url, Headers.of(headers)) as HttpResponseModel
            val response = httpResponse.responseBody
            val siteIncludeResponse: TelogIncludeResponse<List<SiteMeasurement>>? =
                gson.fromJson(response, object : TypeToken<TelogIncludeResponse<List<SiteMeasurement>>>() {}.type)
            var siteMeasurements: List<SiteMeasurement>? = siteIncludeResponse?.data

            // A null or empty data list leaves only the "<New>" entry in the result.
            if (siteMeasurements.isNullOrEmpty())
                siteMeasurements = ArrayList()

            val measurements = ArrayList<SiteMeasurement>()
            for (siteMeasurement in siteMeasurements) {
                var measurementType: MeasurementType? = null
                var measurementTypeId: String?

                measurementTypeId = siteIncludeResponse?.linked?.measurementtypes?.relations?.get("${siteMeasurement.id}")?.get(0)
                measurementType = siteIncludeResponse?.linked?.measurementtypes?.models?.get(measurementTypeId)

                // The site measurement's own hidden flag wins; the type's flag applies only when
                // the site's is null.
                val isHidden = siteMeasurement.isHidden ?: measurementType?.isHidden
                val isDiagnostic = measurementType?.classId == DIAGNOSTIC_MEASUREMENT_CLASS_ID

                // Filter out "Diagnostic" measurement from available list
                if (!isDiagnostic && siteMeasurement.isRaw == true && (isHidden == false || isHidden == null) && siteMeasurement.isVirtual == false) {
                    measurements.add(siteMeasurement)
                }
            }
            for (siteMeasurement in measurements) {
                val unit =
                    siteIncludeResponse?.linked?.units?.models?.get(
                        "${siteMeasurement.unitId}"
                    )
                // For example, "Flow" with unit short name "l/s" becomes "Flow (l/s)".
                siteMeasurement.name = siteMeasurement.name + " (" + unit?.shortName + ')'
            }
            // Add dummy measurement
            val dummyMeasurement = SiteMeasurement()
            dummyMeasurement.id = dummyMeasurementId
            dummyMeasurement.name = "<New>"
            measurements.add(dummyMeasurement)
            measurements.sortBy { it.name }
            return measurements
        } catch (wse: WebServiceException) {
            // Request failures fall through to an empty list
        }
        // On failure the "<New>" entry is absent too.
        return ArrayList<SiteMeasurement>()
    }


    override suspend fun getRecorderChannelAssignments(recorderId: String): Answer<String> {
        val urlIv = "/api/recorders/" + recorderId.toURLEncoded() + "/channels?include=measurements"
        val includesIv = true
        return get<String>(urlIv, includes = includesIv)
    }

    override suspend fun getOldRTUAssignments(rtuDomainItem: DomainItem,
                                               progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
    ) {

        val rtu_id = rtuDomainItem.externalDomainItemId
        progressDelegate.updateProgressMessage(
            Platform.getInstance().getString(R.string.retreiving__old_rtu_details))
       val channelAssignmentsList = getRTUChannelAssignmentsWithInclude(rtu_id)
        // Smart channel entries are merged in, and replace any normal entry with the same key.
        getRTUSmartChannelAssignmentsWithInclude(rtu_id)?.let {
            channelAssignmentsList.putAll(it)
        }
        progressDelegate.onSuccessResponse(channelAssignmentsList)
    }

}
