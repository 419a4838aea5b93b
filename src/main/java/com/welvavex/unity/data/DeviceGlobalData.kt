/*
 * Reads and writes device-wide organisation and login data, with caches keyed on organisation
 * description. getOrganisation resolves the current name before it uses the cache. That name is
 * the single stored organisation, otherwise the saved login preference, otherwise the last
 * logged-in user. insertOrganisationDetails stores a lower-cased description and tenant together
 * with any SSO configs. cleanUpOnLoginFailed undoes local state only when no config sync record
 * exists yet.
 */
package com.welvavex.unity.data

import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.common.db.DatabaseManager
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.model.global.Organisation
import com.welvavex.common.model.global.OrganisationSsoConfig
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.State
import java.util.Date
import java.util.Locale

object DeviceGlobalData {
    /**
     * Only active SSO configs are loaded, and they are cached per organisation description. The
     * match ignores case, as the organisation row is stored lower-cased.
     */
    val organisationSsoConfigs: Cache<String, List<OrganisationSsoConfig>> =
        LoadableCache { descriptionMatch ->
            val selectionArgs = arrayOf(descriptionMatch)
            OrganisationSsoConfig.TABLE.query(false, "organisation_desc = ? COLLATE NOCASE AND active = 1", selectionArgs)
        }

    val organisations: Cache<String, Organisation?> = LoadableCache { descriptionMatch ->
        queryOrganisation(descriptionMatch)
    }

    private fun queryOrganisation(descriptionMatch: String?): Organisation? {
        val where = "description = ? COLLATE NOCASE"
        // Callers must pass a non-null description, because null throws here.
        val selectionArgs = arrayOf(descriptionMatch!!)

        return Organisation.TABLE.querySingleItem(where, selectionArgs)
    }

    fun getOrganisationName(): String? {
        // All stored organisations are read. With exactly one, its description is used. With zero
        // or several, the login preference and then the last logged-in user are tried.
        val organisations = Organisation.TABLE.query(false, null as String?, null)
        var organisationName: String?
        if (organisations.size == 1) {
            organisationName = organisations[0]?.description
        } else {
            organisationName =
                PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_organisation.name, null)
            if (organisationName == null) {
                val deviceUsers = DeviceUsers.TABLE.querySingleItem("last_logged_in = 1", null)
                organisationName = deviceUsers?.organisationName
            }
        }
        return organisationName
    }

    fun queryLastLoggedInDeviceUser(): DeviceUsers? {
        return DeviceUsers.TABLE.querySingleItem("last_logged_in = ?", arrayOf("1"))
    }

    fun getOrganisation(): Organisation? {
        // A null name returns null without touching the cache.
        return getOrganisationName()?.let { organisations.get(it) }
    }

    fun getOrganisation(orgName: String): Organisation? {
        return organisations.get(orgName)
    }

    fun getOrganisationSsoConfig(organisationDesc: String?): List<OrganisationSsoConfig> {
        return organisationSsoConfigs.get(organisationDesc)
    }

    fun queryCurrentOrganisation(): List<Organisation> {
        return Organisation.TABLE.query(false, "", arrayOf())
    }

    fun insertOrganisationDetails(organisationJson: Organisation): Long {
        // An English locale keeps the lower-casing independent of the device locale. Reads still
        // match case-insensitively through NOCASE.
        val description = organisationJson.description?.lowercase(Locale.ENGLISH)
        val tenant = organisationJson.tenant?.lowercase(Locale.ENGLISH)

        // The last argument stamps the row with the current time in milliseconds.
        val organisation = Organisation(
            organisationJson.id,
            description,
            organisationJson.url,
            tenant,
            organisationJson.isSso(),
            organisationJson.clientId,
            organisationJson.authorityUrl,
            organisationJson.ssoTokenExchangeUrl,
            organisationJson.ssoResource,
            Date().time)

        val orgSSOConfigs = organisationJson.ssoConfig
        if (orgSSOConfigs?.isNotEmpty() == true) {
            //there is a list of configs, lets save them all
            for (config in orgSSOConfigs) {
                // Configs are tagged with the description as received, not lower-cased. The cache
                // query compares it with NOCASE.
                config.organisationDesc = organisationJson.description ?: ""
                val baseUrl = config.baseUrl
                // A slash is appended only when missing. For example, a base ending in "api"
                // becomes "api/", and one already ending in "/" is left as it is.
                if (baseUrl != null && !baseUrl.endsWith("/")) {
                    config.baseUrl += '/'
                }
                OrganisationSsoConfig.TABLE.insert(false, config)
            }
        }
        // SSO configs are inserted before the organisation row. The returned value is that row's
        // insert result.
        return insertOrganisation(organisation)
    }

    private fun insertOrganisation(org: Organisation): Long {
        return Organisation.TABLE.insert(org)
    }

    fun cleanUpOnLoginFailed() {
        val configdata = ConfigData.queryLastConfigSync()
        // When a last config sync record exists, nothing is removed.
        if (configdata == null) {
            val databaseManager = DatabaseManager.getInstance()
            databaseManager.deleteDatabaseAndDirectory(false)

            // This throws if no name resolves, and by then the earlier deletion has already run.
            val organisationName = getOrganisationName()!!
            val loginUserName = PrefUtils.getInstance()
                .getStringPref(State.Prefs.pk_login_username.name, "")
            // The user row is removed first, then helpers are de-initialised, and logout comes
            // last.
            DeviceUsers.deleteUser(organisationName, loginUserName)
            CommonDatabaseHelper.deInitializeUserHelpers()
            BaseAgoUtils.instance.logout()
        }
    }
}
