/*
 * Fetches an organisation's deployment record from the directory server and stores it on the
 * device. getOrganisationDetails shows progress, queries by the lowercased name, then hands the
 * result to saveOrganisation, which checks the first record and either inserts it fresh or
 * replaces the stored one through updateOrganisation. When the server URL has changed, that update
 * also rewrites map and feature-layer URLs. Progress is dismissed on every return path, and
 * triggerToRefreshOrganisation runs the same fetch in GlobalScope without waiting for it.
 */
package com.welvavex.unity.ws

import com.welvavex.common.Platform
import com.welvavex.common.model.global.Organisation
import com.welvavex.common.model.global.OrganisationSsoConfig
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.ui.BaseUiUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OrganisationApi(var organisationName: String) {

    /**
     * Returns the saved description on success, error code 4 when the response held nothing
     * usable, and otherwise the service's own error code and message.
     */
    suspend fun getOrganisationDetails(): Answer<String> {
        val bootstrapURL = State.getInstance().directoryServerUrl
        LogUtils.w("Fetching org from URL: $bootstrapURL")

        // Progress appears before the network call and is dismissed separately in each of the
        // three return branches below.
        BaseUiUtils.getInstance()
                .updateOrShowProgress(Platform.getInstance().getString(R.string.ws_organisation_progress_message), -1, false)

        // The name is lowercased, so "Acme" and "ACME" both query deployments?name=acme.
        val endPoint = "deployments?name=${organisationName.lowercase()}"
        val service = UnityService(bootstrapURL)
        val response = service.getOrganisationDetails(endPoint)
        if (!response.isFailure){
            // A null result means the list was empty or an SSO record lacked a required field.
            val result = saveOrganisation(response.value)
                if (result == null) {
                    BaseUiUtils.getInstance().dismissProgress()
                    return Answer(4, "ERROR SAVING ORGANISATION")
                } else {
                    BaseUiUtils.getInstance().dismissProgress()
                    return Answer(result)
                }
        } else {
            BaseUiUtils.getInstance().dismissProgress()
            return Answer(response.errorCode, response.message)
        }

    }

    /**
     * Only the first record is used, and any further matches are ignored.
     */
    private fun saveOrganisation(organisationList: List<Organisation>?): String? {
        if (organisationList.isNullOrEmpty()) {
            LogUtils.e("Unexpected empty result from successful organisation task")
            return null
        }
        val orgData = organisationList[0]
        // SSO organisations must have all four fields non-empty, while non-SSO ones skip this
        // check.
        if (orgData.isSso()) {
            if (orgData.ssoResource.isNullOrEmpty() || orgData.authorityUrl.isNullOrEmpty() ||
                    orgData.ssoTokenExchangeUrl.isNullOrEmpty() || orgData.clientId.isNullOrEmpty()) {
                LogUtils.e("Unexpected missing or empty SSO related fields for and SSO-enabled organisation from successful organisation task (required fields: ssoResource, authorityUrl, ssoTokenExchangeUrl, clientId)")
                return null
            }
        }

        LogUtils.i("Successfully retrieved details for organisation $orgData")
        // The lookup uses the requested name, not the returned record's description.
        val existingOrganisation = DeviceGlobalData.getOrganisation(organisationName)
        if (existingOrganisation == null) {
            // SSO config rows for this name are deleted and the in-memory configs cleared, so
            // earlier SSO settings are not reused after the insert.
            OrganisationSsoConfig.TABLE.delete(false, "organisation_desc = ?", arrayOf(organisationName))
            DeviceGlobalData.insertOrganisationDetails(orgData)
            DeviceGlobalData.organisationSsoConfigs.clear()
        } else {
            // Kotlin's equals on nullable strings treats two nulls as unchanged.
            val urlChanged = !existingOrganisation.url.equals(orgData.url)
            if (urlChanged) {
                LogUtils.wt(Platform.getInstance().getString(R.string.unity_directory_server_updated))
            }
            // An update failure is only logged, and the description below is still returned.
            try {
                updateOrganisation(orgData, urlChanged, existingOrganisation)
            } catch (e: Exception) {
                LogUtils.et(Platform.getInstance().getString(R.string.unity_directory_server_update_failed), e)
            }

        }
        return orgData.description
    }

    /**
     * Replaces the stored record the same way a fresh insert does. On a URL change it also
     * rewrites old-URL references in map services and feature layer definitions, then clears the
     * config cache.
     */
    private fun updateOrganisation(orgData: Organisation, urlChanged: Boolean, existingOrganisation: Organisation){
        OrganisationSsoConfig.TABLE.delete(false, "organisation_desc = ?", arrayOf(organisationName))
        DeviceGlobalData.insertOrganisationDetails(orgData)
        DeviceGlobalData.organisationSsoConfigs.clear()
        if (urlChanged) {
            MapService.updateServerUrls(existingOrganisation.url, orgData.url)
            ConfigData.updateFeatureLayerDefinitionUrls(existingOrganisation.url, orgData.url)
            ConfigData.clearCache()
        }
        if (urlChanged) {
            LogUtils.wt(Platform.getInstance().getString(R.string.unity_directory_server_update_complete))
        }
    }

    /**
     * The returned Answer is discarded, and the coroutine is not tied to any lifecycle.
     */
    fun triggerToRefreshOrganisation() {
        GlobalScope.launch {
            getOrganisationDetails()
        }
    }
}
