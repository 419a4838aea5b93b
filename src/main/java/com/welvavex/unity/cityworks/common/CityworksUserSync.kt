/*
 * Decides whether the Cityworks application stays visible on this device, and records who is
 * signed in to Cityworks. checkCityworksStatus needs three things: the Cityworks classification in
 * the DomainItemClassification cache, a token from CityworksTokenManager, and answers from both
 * licence checks. Only when all three are present does it rewrite the isEnabled flag of each
 * linked Module row, through setCityworksAppEnabled. Each return path replaces cityworksStatus.
 * downloadCityworksUserDetails decodes the same token and writes the login name and employee sid
 * into State, then replaces the name with the employee's full name when the lookup returns one.
 */
package com.welvavex.unity.cityworks.common

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.authentication.TokenPayloadDecoder
import com.welvavex.unity.cityworks.authorization.LicensedFeatureChecks
import com.welvavex.unity.cityworks.authorization.LicensedServiceChecks
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.Module
import com.welvavex.util.android.task.SyncTaskResult
import com.welvavex.util.android.ws.WebServiceException
import java.io.IOException
import java.util.Date

object CityworksUserSync {
    /**
     * Current operational state of the Cityworks integration for this device.
     *
     * This value is set at the end of every [checkCityworksStatus] call.
     */
    @JvmStatic
    var cityworksStatus = CityworksOperationalState()

    /** Reads the Cityworks application classification from the client DB cache. Returns null if it is not cached. */
    @JvmStatic
    val cityworksClassification: DomainItemClassification?
        get() = DomainItemClassification.domainItemClassificationByShortCodeCache[DomainItemClassification.ShortCodes.CWI]

    fun syncTaskResultWithDate() {
        SyncTaskResult(Date(), WebServiceException.ErrorStatus.SUCCESS)
    }

    /**
     * Synchronises the visibility of the Cityworks application in local DB geo data based on license status
     */
    suspend fun checkCityworksStatus(cityworksAPI: CityworksAPI) {
        LogUtils.i("checkCityworksStatus: classification=${cityworksClassification?.id}, gisToken isEmpty=${CityworksTokenManager.gisToken.isEmpty()}")

        // If classification is not available, we can't check
        if (cityworksClassification == null) {
            // With no classification there is no id to look up module rows, so the status marks
            // the application as absent and nothing is written to the DB.
            cityworksStatus = CityworksOperationalState(hasCityworksApplication = false)
            return
        }

        // A failed token request leaves the application visibility unchanged
        val token = CityworksTokenManager.getToken(BaseUrlHelper.getBaseUrl())
        if (token == null) {
            LogUtils.i("-----")
            // The empty-gisToken test only chooses which log line explains the missing token; both
            // branches end the same way.
            if (CityworksTokenManager.gisToken.isEmpty()) {
                LogUtils.i("Cityworks GIS credentials not configured (gisToken is empty). Not changing Cityworks application visibility.")
            } else {
                LogUtils.i("Cityworks Token request failed (network error). Not changing Cityworks application visibility.")
            }
            LogUtils.i("-----")
            // Reported as present and licensed, so a failed token fetch does not mark the app
            // unlicensed, and the Module rows keep their last enabled flags.
            cityworksStatus = CityworksOperationalState(hasCityworksApplication = true, isCityworksLicenced = true)
            return
        }

        val isFeatureLicenced = LicensedFeatureChecks.isLicenced(cityworksAPI)
        val isServiceLicenced = LicensedServiceChecks.isLicenced(cityworksAPI)

        // A null from either check means no answer; otherwise a false from either one decides,
        // e.g. feature true and service false gives false, and the modules are disabled.
        if (isFeatureLicenced != null && isServiceLicenced != null) {
            val isCityworksLicenced = isFeatureLicenced && isServiceLicenced

            LogUtils.i("-----")
            LogUtils.i("Cityworks user is licenced to use Unity Cityworks App: $isCityworksLicenced")
            LogUtils.i("-----")

            // The !! is needed because a property with a custom getter cannot be smart-cast after
            // the null check above, and the getter re-reads the cache on each access.
            setCityworksAppEnabled(cityworksClassification!!.id, isCityworksLicenced)

            cityworksStatus = CityworksOperationalState(hasCityworksApplication = true, isCityworksLicenced = isCityworksLicenced)
            return
        }

        // A failed licence request leaves the application visibility unchanged
        LogUtils.i("-----")
        LogUtils.i("Cityworks user licence requests failed. Not changing Cityworks application visibility.")
        LogUtils.i("-----")
        // Same fallback as a missing token: present and licensed, DB untouched.
        cityworksStatus = CityworksOperationalState(hasCityworksApplication = true, isCityworksLicenced = true)
    }

    /**
     * Fetches the name of the user and stores the name in [State]
     */
    suspend fun downloadCityworksUserDetails(cityworksAPI: CityworksAPI) {
        try {
            val token = CityworksTokenManager.getToken(BaseUrlHelper.getBaseUrl())
            // A null token or a null decoded payload ends the call without touching State.
            val loggedInUserSid =  token?.let {
                TokenPayloadDecoder.decode(it)
            } ?: return
            State.getInstance().currentCityworksLoginName = loggedInUserSid.loginName
            State.getInstance().currentCityworksEmployeeSid = loggedInUserSid.employeeSid

            // Without an employee sid, the token's login name remains the stored name.
            val userSidFetchedFromToken = loggedInUserSid.employeeSid ?: return
            val response = cityworksAPI.fetchEmployees(listOf(userSidFetchedFromToken.toInt()))
            // Only the first employee returned is used; an empty or null list keeps the login
            // name.
            response.value?.firstOrNull()?.fullName?.let { fullName ->
                State.getInstance().currentCityworksLoginName = fullName
            }
        } catch (e: IOException) {
            // Only IOException is caught here; State may already hold the token's login name and
            // sid when the employee lookup fails.
            LogUtils.e("Cannot get Payload details from Cityworks token")
        }
    }

    /**
     * Synchronises visibility of the Cityworks applications.
     */
    private fun setCityworksAppEnabled(classificationId: Long, status: Boolean) {
        // Each returned row ties a module (applicationId) to this classification; null entries are
        // skipped below.
        val moduleClassifications = ConfigData.queryModuleDomainItemClassifications(
            false, classificationId
        )
        for (moduleClassification in moduleClassifications.filterNotNull()) {
            val cityworksApplication =
                Module.findById(
                    false, moduleClassification.applicationId
                )
            LogUtils.i(
                "Setting the visible status of Cityworks App ID " + moduleClassification.applicationId + " to " + status
            )
            cityworksApplication.isEnabled = status
            // Rewrites the module row matched by id so it carries the changed flag.
            Module.TABLE.update(
                false,
                "id = ?",
                arrayOf(moduleClassification.applicationId.toString()),
                Module.TABLE.setItem(cityworksApplication)
            )
        }
        // Clearing userModules afterwards drops any module list built before these updates.
        ConfigData.userModules.clear()
    }
}
