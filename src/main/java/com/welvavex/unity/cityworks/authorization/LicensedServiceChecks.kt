/*
 * Checks in a single API request whether the user is licensed for a fixed list of Cityworks
 * services. The response is a map from service name to Boolean. The result is true when every
 * returned entry is true, false when an entry is false or the map is empty, and null when the
 * request fails or carries no value.
 */
package com.welvavex.unity.cityworks.authorization

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.authorization.LicensedService
import com.welvavex.common.util.LogUtils

object LicensedServiceChecks {

    suspend fun isLicenced(
        cityworksAPI: CityworksAPI,
    ):Boolean? {
        val licensedServicesCheck: Answer<*>
        val licensedServicesToCheck = listOf(
            LicensedService.Designer,
            LicensedService.Entity,
            LicensedService.Code,
            LicensedService.Inspection,
            LicensedService.InspectionTemplate,
            LicensedService.Attachments,
            LicensedService.Crew,
            LicensedService.Employee,
            LicensedService.Equipment,
            LicensedService.LaborCost,
            LicensedService.EquipmentCost,
            LicensedService.Material,
            LicensedService.MaterialCost,
            LicensedService.UniversalCustomField,
            LicensedService.WorkOrder,
            LicensedService.WorkOrderEntity,
            LicensedService.WorkOrderTemplate,
            LicensedService.Tasks,
            LicensedService.MapService
        )
        // All services share one request, so one failure makes the whole result null.
        licensedServicesCheck = cityworksAPI.licensedServicesCheck(licensedServicesToCheck)
        if (licensedServicesCheck.value != null && !licensedServicesCheck.isFailure) {

            // The unchecked cast only fixes the static type; a non-Boolean map value would fail
            // later, when filter reads it.
            @Suppress("UNCHECKED_CAST")
            val licensedServicesChecksMap =
                (licensedServicesCheck.value as Map<String, Boolean>?) ?: emptyMap()
            // An empty response counts as not licensed rather than as vacuously licensed.
            if (licensedServicesChecksMap.isEmpty()) {
                LogUtils.i("LicensedServicesCheck Response is empty.")
                return false
            } else {
                licensedServicesChecksMap.forEach {
                    LogUtils.i("Cityworks user licenced for service '${it.key}': ${it.value}")
                }

                // Only returned entries are judged, so a requested service missing from the
                // response does not make the result false.
                val isLicensed = licensedServicesChecksMap.filter { !it.value }.isEmpty()
                return isLicensed
            }
        } else {
            LogUtils.i("LicensedServicesCheck Request has failed. Error Code = ${licensedServicesCheck.errorCode}")
            return null
        }
    }
}
