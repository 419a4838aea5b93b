package com.welvavex.unity.ws

import android.content.ContentValues
import com.welvavex.common.db.DatabaseManager
import com.welvavex.common.db.DbUtils
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.State
import com.welvavex.unity.State.UserSpecificPrefs
import com.welvavex.unity.WebMapRefreshEvent
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.common.ModuleWebMapConfig
import com.welvavex.unity.model.common.ModuleWebMapJsonConfig
import com.welvavex.unity.model.common.ModuleWebMapLayerConfig
import com.welvavex.unity.model.common.ModuleWebMapTableConfig
import com.welvavex.unity.model.common.WebMapPresetParameter
import com.welvavex.unity.ws.webmap.WebMapAPIService
import com.welvavex.util.android.task.SimpleTaskResult
import java.util.Date
import org.greenrobot.eventbus.EventBus

abstract class SyncServiceKt : SyncService() {
  /**
   * Retrieves the initial extent and last modified timestamp from ArcGIS web map API.
   *
   * @param webMapId Web map ID to look up.
   * @return Initial extent and last modified timestamp.
   */
  open suspend fun getInitialExtentAndLastModifiedTimestampForWebMap(webMapId: String):
      Map<String, Any>? {
    val org = DeviceGlobalData.organisation
    // Throws if no organisation or organisation description is set.
    val ssoProvider = DeviceUsers.getSsoProviderNameForOrg(org!!.description!!)
    val ssoConfig = ConfigData.getSelectedOrganisationSsoConfig(ssoProvider, org) ?: return null
    if (ssoConfig.baseUrl == null) return null
    val result = WebMapAPIService()
        .fetchInitialExtentResponseAndTimestamp(webMapId, ssoConfig.baseUrl!!,
            BaseAgoUtils.getInstance().getArcGISOnlineAccessToken())
    // Null covers both a failed call and a missing config or base URL. Callers treat null as
    // unknown and skip the refresh.
    return if (result.isFailure) null else result.value
  }

  /**
   * Looks up the uncached asset map layers for the user.
   */
  private suspend fun createArcgisLocalGeodatabase(userId: Long) {
    State.getInstance().getUncachedAssetMapLayers(false, userId)
  }

  /**
   * Check if the web maps of the user's modules are out of date and, if so, refresh their
   * config, default extent and last modified date.
   */
  private suspend fun refreshWebMap(): SimpleTaskResult {
    val userId = State.getInstance().currentUserId
    val applicableModuleIds =
        ConfigData.queryModuleIdsForUser(false, userId).filter { id ->
      !Module.isCityworksWebGISModule(id) &&
      ModuleWebMapConfig.Companion.get(id)?.isWebMapEnabled == true
    }

    // This early return also skips the check-time write below, so the stored time is left
    // unchanged.
    if (applicableModuleIds.isEmpty()) return SimpleTaskResult.SUCCESS

    val shouldCheckForUpdate = shouldCheckForWebMapRefresh()

    val webMapExtentAndTimeStampMap = LinkedHashMap<String?, Map<String, Any>?>()

    val org = DeviceGlobalData.organisation
    val ssoProvider = DeviceUsers.getSsoProviderNameForOrg(org!!.description!!)
    val ssoConfig = ConfigData.getSelectedOrganisationSsoConfig(ssoProvider, org)

    for (id in applicableModuleIds) {
      val moduleWebMapConfig = ModuleWebMapConfig.Companion.get(id)
      if (shouldCheckForUpdate) {
        // This cannot be null, because the filter above kept only ids whose config exists.
        val moduleWebMapConfig = moduleWebMapConfig!!
        // getOrPut fetches each web map once, so modules that share a webMapId reuse the result. A
        // null result counts as absent, so a failed fetch is retried for the next module with that
        // id.
        val resultMap = webMapExtentAndTimeStampMap.getOrPut(moduleWebMapConfig.webMapId) {
          getInitialExtentAndLastModifiedTimestampForWebMap(moduleWebMapConfig.webMapId!!)
        }
        val webMapDefaultExtent = resultMap?.let { it["extent"] as String }
        val lastModifiedDate = resultMap?.let { it["modified"] as Long }
        webMapExtentAndTimeStampMap[moduleWebMapConfig.webMapId!!] = resultMap

        // Refresh only when both timestamps are known and the stored one is strictly earlier than
        // the server's. Equal timestamps mean no refresh.
        if (lastModifiedDate != null && moduleWebMapConfig.modified != null &&
                Date(moduleWebMapConfig.modified!!).before(Date(lastModifiedDate))) {
          LogUtils.i("Webmap for module ${moduleWebMapConfig.applicationId} is " +
              "updated. Refreshing now")
          val success = createShimForWebMapConfig(moduleWebMapConfig,
                  resultMap, State.getInstance().currentUserId, true,
                  ssoConfig.baseUrl!!)
          // Order matters here. Feature layer definitions come first, then the temp-to-live copy,
          // and only then the lastModified update. That way the next check compares against the
          // server timestamp only after the new config is live.
          if (success.value == true) {
            // Download feature layer definitions
            downloadEsriFeatureLayerDefs(State.getInstance().currentUserId)
            // Copy web map config and related tables data from temp db to live db
            copyWebMapRelatedTablesToLiveDb(moduleWebMapConfig.applicationId)

            val affectedDBs = mutableListOf(
                "config.db"
            )
            DatabaseManager.getInstance().callInTransactionOnDatabases(affectedDBs) {
              // Update moduleWebMapConfig
              val values = ContentValues()
              // success.value is always true at this point, so the web map stays enabled.
              values.put("webMapEnabled", success.value)
              DbUtils.put(values,
                  ModuleWebMapConfig.Companion.TABLE.getColumn("webMapDefaultExtent"),
                  webMapDefaultExtent)
              DbUtils.put(values, ModuleWebMapConfig.Companion.TABLE.getColumn("lastModified"),
                  lastModifiedDate)
              ModuleWebMapConfig.Companion.TABLE.updateSingleItem(false,
                  "applicationId = ?",
                  arrayOf(moduleWebMapConfig.applicationId.toString()), values)
            }

            // Sticky, so subscribers that register after this post still receive the event.
            EventBus.getDefault().postSticky(WebMapRefreshEvent())
          }
        }
      }
    }

    // Written on every run that has at least one applicable module, whether or not a check ran.
    PrefUtils.getLocalInstance().setDatePref(
        UserSpecificPrefs.pk_last_update_check_for_webmap.name, Date())
    return SimpleTaskResult.SUCCESS
  }

  /**
   * Check if the time elapsed since last check for update is greater/equal to the update interval.
   *
   * @return true, if refresh check needs to happen.
   */
  private fun shouldCheckForWebMapRefresh(): Boolean {
    // A value that isn't numeric makes toLong throw.
    var updateIntervalInMins: Long? =
        ConfigData.getGlobalParameter(false, null,
            "WEB_MAP_UPDATE_INTERVAL_MINS")?.getVal()?.let { it.toLong() }

    if (updateIntervalInMins == null) {
      LogUtils.i("GlobalParameter WEB_MAP_UPDATE_INTERVAL_MINS not " +
          "available. Using default Interval of 240 mins")
      // update interval is not available in global parameter table
      updateIntervalInMins = DEFAULT_WEB_MAP_UPDATE_INTERVAL_MINS
    }

    val lastUpdateCheckForWebmap =
        PrefUtils.getLocalInstance().getDatePref(
            UserSpecificPrefs.pk_last_update_check_for_webmap.name, null)

    return if (lastUpdateCheckForWebmap != null) {
      val diff = Date().time - lastUpdateCheckForWebmap.time
      val secondsInMilli = 1000
      val minutesInMilli = secondsInMilli * 60
      // Integer division drops partial minutes. For example, 14,399,999 ms gives 239 minutes,
      // which is under the 240 default, while 14,400,000 ms gives 240 and triggers a check. A
      // negative diff, from the clock moving back, never triggers one.
      val diffInMins = diff / minutesInMilli
      if (diffInMins >= updateIntervalInMins) {
        LogUtils.i("Web update interval expired.")
        true
      } else {
        false
      }
    } else {
      // With no stored check time, a check always runs.
      true
    }
  }

  /**
   * Copy web map related tables' contents from temporary db to live db.
   *
   * @param applicationId Application ID for web map config.
   */
  private fun copyWebMapRelatedTablesToLiveDb(applicationId: Long) {
    // Temp and live config databases
    val affectedDBs = mutableListOf(
        "config_temp.db",
        "config.db"
    )
    var isSuccess = true
    // One transaction spans both the temp and live databases. isSuccess stays true only if all
    // five copies report success.
    DatabaseManager.getInstance().callInTransactionOnDatabases(affectedDBs) {
      // Map Config Tables
      val values = ContentValues()
      if (!DbUtils.copyCurrentRecordsAsAlreadyExistInLiveDB(
              DatabaseManager.getInstance().tempDb!!,
              DatabaseManager.getInstance().db!!,
              values,
              ModuleWebMapLayerConfig.Companion.TABLE.getTABLE_NAME(),
              ModuleWebMapLayerConfig.Companion.TABLE.getWEB_MAP_ID()!!,
              applicationId)) {
        isSuccess = false
      }

      if (!DbUtils.copyAllRecords(
              DatabaseManager.getInstance().tempDb!!,
              DatabaseManager.getInstance().db!!,
              values,
              ModuleWebMapConfig.Companion.TABLE.getTABLE_NAME()!!,
              ModuleWebMapConfig.Companion.TABLE.getAPPLICATION_ID(),
              applicationId)) {
        isSuccess = false
      }

      if (!DbUtils.copyAllRecords(
              DatabaseManager.getInstance().tempDb!!,
              DatabaseManager.getInstance().db!!,
              values,
              ModuleWebMapTableConfig.Companion.TABLE.getTABLE_NAME()!!,
              ModuleWebMapTableConfig.Companion.TABLE.getALIAS_TABLE_NAME(),
              ModuleWebMapLayerConfig.Companion.TABLE.getTABLE_NAME())) {
        isSuccess = false
      }
      if (!DbUtils.copyAllRecords(
              DatabaseManager.getInstance().tempDb!!,
              DatabaseManager.getInstance().db!!,
              values,
              ModuleWebMapJsonConfig.Companion.TABLE.getTABLE_NAME()!!)) {
        isSuccess = false
      }
      if (!DbUtils.copyAllRecords(
              DatabaseManager.getInstance().tempDb!!,
              DatabaseManager.getInstance().db!!,
              values,
              WebMapPresetParameter.Companion.TABLE.getTABLE_NAME()!!)) {
        isSuccess = false
      }
    }
    // Caches are cleared so later reads see the copied rows. When any copy reports failure, the
    // caches are kept.
    if (isSuccess) {
      ConfigData.clearCache()
      ConfigData.clearUserLevelConfig(true)
    }
  }

  abstract suspend fun downloadWebMapConfigJson(
      webMapId: String?,
      baseUrl: String
  ): Answer<String>?

  /**
   * Download the arcgis local geodatabases for feature layers
   */
  protected open suspend fun downloadGeodatabases(temp: Boolean, userId: Long): SimpleTaskResult? {
    return downloadGeodatabasesSuspendImpl(this@SyncServiceKt, temp, userId)
  }

  companion object {
    private const val DEFAULT_WEB_MAP_UPDATE_INTERVAL_MINS = 240L

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var instance: SyncServiceKt
  }
}
