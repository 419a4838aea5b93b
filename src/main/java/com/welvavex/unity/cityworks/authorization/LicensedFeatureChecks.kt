/*
 * Decides whether the Cityworks user holds every feature licence the app needs by querying five
 * features in a fixed order, one request at a time. Each answer is logged. The result is true only
 * if all five are true and false if any is false. It is null as soon as one request fails or
 * returns no value, and later features are then not queried.
 */
package com.welvavex.unity.cityworks.authorization

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.authorization.LicensedFeature
import com.welvavex.common.util.LogUtils

object LicensedFeatureChecks {

    /**
     * A null result means the check could not be completed, which is distinct from false, a
     * licence refusal.
     */
    suspend fun isLicenced(
        cityworksAPI: CityworksAPI,
    ): Boolean? {
        var isWelvavexUnityMobileLicensed: Boolean? = null

        var featureRequest: Answer<*>?

        // Inspections
        featureRequest = cityworksAPI.licensedFeatureCheck(LicensedFeature.ViewInspections)
        // A missing value is treated the same as a failed request, so it aborts the whole check
        // rather than counting as unlicensed.
        if (featureRequest.value == null || featureRequest.isFailure) {
            LogUtils.i("LicensedFeatureCheck Request for View Inspections has failed. Error Code = ${featureRequest.errorCode}")
            return null
        }
        // The value is read by casting it to Boolean; a non-Boolean value would throw
        // ClassCastException.
        val viewInspectionsLicensed = (featureRequest.value as Boolean?) ?: false
        LogUtils.i("Cityworks user licenced for 'View Inspections': $viewInspectionsLicensed")

        featureRequest = cityworksAPI.licensedFeatureCheck(LicensedFeature.EditInspections)
        if (featureRequest.value == null || featureRequest.isFailure) {
            LogUtils.i("LicensedFeatureCheck Request for Edit Inspections has failed. Error Code = ${featureRequest.errorCode}")
            return null
        }

        val editInspectionsLicensed = (featureRequest.value as Boolean?) ?: false
        LogUtils.i("Cityworks user licenced for 'Edit Inspections': $editInspectionsLicensed")

        // WorkOrders
        featureRequest = cityworksAPI.licensedFeatureCheck(LicensedFeature.ViewWorkOrder)
        if (featureRequest.value == null || featureRequest.isFailure) {
            LogUtils.i("LicensedFeatureCheck Request for View WorkOrder has failed. Error Code = ${featureRequest.errorCode}")
            return null
        }

        val viewWorkOrdersLicensed = (featureRequest.value as Boolean?) ?: false
        LogUtils.i("Cityworks user licenced for 'View WorkOrder': $viewWorkOrdersLicensed")

        featureRequest = cityworksAPI.licensedFeatureCheck(LicensedFeature.EditWorkOrder)
        if (featureRequest.value == null || featureRequest.isFailure) {
            LogUtils.i("LicensedFeatureCheck Request for Edit WorkOrders has failed. Error Code = ${featureRequest.errorCode}")
            return null
        }

        val editWorkOrdersLicensed = (featureRequest.value as Boolean?) ?: false
        LogUtils.i("Cityworks user licenced for 'Edit WorkOrders': $editWorkOrdersLicensed")

        // This condition is the inverse of the earlier guards but has the same outcome: success
        // stores the flag, and anything else returns null.
        featureRequest = cityworksAPI.licensedFeatureCheck(LicensedFeature.WelvavexUnityMobile)
        if (featureRequest.value != null && !featureRequest.isFailure) {
            isWelvavexUnityMobileLicensed = (featureRequest.value as Boolean?) ?: false
            LogUtils.i("Cityworks user licenced for 'Welvavex Unity Mobile': $isWelvavexUnityMobileLicensed")
        } else {
            LogUtils.i("LicensedFeatureCheck Request for Welvavex Unity Mobile has failed. Error Code = ${featureRequest.errorCode}")
            return null
        }

        // isWelvavexUnityMobileLicensed is declared Boolean?, but every path that reaches here has
        // set it to true or false.
        val isLicensed = viewInspectionsLicensed &&
                editInspectionsLicensed &&
                viewWorkOrdersLicensed &&
                editWorkOrdersLicensed &&
                isWelvavexUnityMobileLicensed

        // For example, four true answers and a false for WelvavexUnityMobile give false, while a
        // failed third request returns null before the fourth and fifth requests are sent.
        return isLicensed
    }
}
