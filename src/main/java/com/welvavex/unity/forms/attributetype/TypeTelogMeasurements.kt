/*
 * Builds the web view URL for a site's measurement graph and a one-line summary of its
 * measurements, while the attribute type itself reads, stores and checks no value.
 * getMeasurementGraphUrlWithToken first asks getMeasurementGraphUrl for the base query, which
 * takes its root from the MOBILE_WEBVIEWS_URL global parameter and adds the encoded dates and
 * bracketed id lists. It then appends a token from TokenManager for the current credentials and
 * the encoded data server URL. A WebServiceException during the token fetch is logged and makes
 * the result null. updateSummary counts all view models and the checked ones and joins their
 * plural strings.
 */
package com.welvavex.unity.forms.attributetype

import com.fasterxml.jackson.databind.JsonNode
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ws.TokenManager
import com.welvavex.unity.ws.telog.SiteMeasurementViewModel
import com.welvavex.util.android.ws.WebServiceException
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.jvm.JvmStatic
import org.joda.time.DateTime

class TypeTelogMeasurements : BaseAbstractType() {

    companion object {
        /**
         * Create the url for graph measurements. It will look like this:
         *
         * <mobile webviews url>/telog-measurements/index.html
         * ?siteId=1
         * &startDateTime=2021-01-01T00:00:00%2B0000&endDateTime=2021-01-08T00:00:00%2B0000
         * &selectedMeasurementIds=[2,1]
         * &visibleMeasurementIds=[15,32]
         * &token=<token>
         * &url=<encoded data server url>
         *
         * Returns null if the token could not be fetched.
         */
        @JvmStatic
        fun getMeasurementGraphUrlWithToken(
            siteName: Int,
            startDateTime: DateTime,
            endDateTime: DateTime,
            selectedMeasurementIds: List<Int>?,
            visibleMeasurementIds: List<Int>?
        ): String? {
            // The base URL already ends with the visibleMeasurementIds parameter, so the token and
            // url parameters below are appended with a leading '&'.
            val url =
                getMeasurementGraphUrl(
                    siteName,
                    startDateTime,
                    endDateTime,
                    selectedMeasurementIds,
                    visibleMeasurementIds
                )

            val credentials: Credentials = State.getInstance().getCredentials()
            var token: String?
            var tokenizedUrl: String? = null
            
            // tokenizedUrl is only assigned inside this block, so when getToken throws it stays
            // null and the caller gets null.
            try {
                token = TokenManager.getInstance().getToken(credentials)
                tokenizedUrl = "$url&token=$token"
                // The data server URL is encoded because its own ':' and '/' characters would
                // otherwise be read as part of this URL.
                tokenizedUrl += "&url=" + URLEncoder.encode(State.getInstance().getDataServerUrl(), "UTF-8")
            } catch (wse: WebServiceException) {
                LogUtils.e("Web service error fetching token from TokenManager", wse)
            } catch (use: UnsupportedEncodingException) {
                LogUtils.e("Failed to encode parameter, unsupported encoding", use)
            }

            return tokenizedUrl
        }

        @JvmStatic
        private fun getMeasurementGraphUrl(
            siteId: Int,
            startDateTime: DateTime,
            endDateTime: DateTime,
            selectedMeasurementIds: List<Int>?,
            visibleMeasurementIds: List<Int>?
        ): String {
            // The Z pattern letter writes the offset without a colon, so midnight UTC on the first
            // of January 2021 becomes 2021-01-01T00:00:00+0000, and its '+' is why the encoding
            // below is needed.
            var startDate = BaseDateUtils.formatDateTime(startDateTime, "yyyy-MM-dd'T'HH:mm:ssZ")
            var endDate = BaseDateUtils.formatDateTime(endDateTime, "yyyy-MM-dd'T'HH:mm:ssZ")
            
            try {
                // URL encode the startDate and endDate to replace characters such as '+' with '%2B' to avoid interpretation
                // of the sign as a space
                startDate = URLEncoder.encode(startDate, "UTF-8")
                endDate = URLEncoder.encode(endDate, "UTF-8")
            }  catch (uee:UnsupportedEncodingException){
                // If encoding fails, the dates go into the URL unencoded, and the warning logs
                // them in that form.
                LogUtils.w("Unsupported Encoding Exception while encoding dates: $startDate and $endDate", uee)
            }
            
            val globalParameterData = ConfigData.getGlobalParameter(null, "MOBILE_WEBVIEWS_URL")
            LogUtils.i("Using mobile webviews URL from global parameter: ${globalParameterData.`val`}")
            
            // A null list gives an empty parameter value and an empty list gives "[]". The ids
            // [2,1] give "[2,1]", and the brackets and commas are not URL-encoded.
            val selectedMeasurementIdsParameter = if (selectedMeasurementIds == null) "" else "[${selectedMeasurementIds.joinToString(",")}]"
            val visibleMeasurementIdsParameter = if (visibleMeasurementIds == null) "" else "[${visibleMeasurementIds.joinToString(",")}]"
            return String.format("%s/telog-measurements/index.html?siteId=%s&startDateTime=%s&endDateTime=%s&selectedMeasurementIds=%s&visibleMeasurementIds=%s", globalParameterData.`val`, siteId, startDate, endDate, selectedMeasurementIdsParameter, visibleMeasurementIdsParameter)
        }

        fun updateSummary(measurementViewModels: List<SiteMeasurementViewModel>?): String {
            // A null list counts as zero measurements and zero selected, so the summary still
            // shows the zero plural form.
            val measurementCount  = measurementViewModels?.size ?: 0
            
            val selectedMeasurements = measurementViewModels?.filter { t -> t.checked }
            val selectedCount  = selectedMeasurements?.size ?: 0

            val measurementTotal = Platform.getInstance().getQuantityString(
                R.plurals.measurements_summary,
                measurementCount,
                measurementCount
            )
            
            // With 5 view models and 2 checked, bullet_template joins the two plural strings. With
            // none checked, only the measurement total is returned.
            return if(selectedCount > 0){
                val selectedTotal = Platform.getInstance().getQuantityString(
                    R.plurals.selected_summary,
                    selectedCount,
                    selectedCount
                )
                Platform.getInstance().getString(
                    R.string.bullet_template, measurementTotal, selectedTotal)
            } else{
                measurementTotal
            }
        }

    }

    override fun getValue(attributeDefinition: AttributeDefinition?, jsonValue: JsonNode?): Serializable? {
        // No need to support json fields for this type
        return null
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinition?, strVal: String?): Serializable? {
        // No need to support string json fields for this type
        return null
    }

    /**
     * Any value passes, null included, because this type holds no data of its own.
     */
    override fun valid(value: Serializable?): Boolean {
        return true
    }

    override fun _toJavascriptLiteral(customFieldData: CustomFieldData?): String? {
        // This returns the JavaScript literal text "null", not a Kotlin null, unlike
        // _toDatabaseString below.
        return "null"
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData?): String? {
        return null
    }
}
