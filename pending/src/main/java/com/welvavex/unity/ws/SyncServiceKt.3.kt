package com.welvavex.unity.ws

import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.AllActivitySync
import com.welvavex.unity.cityworks.common.AttachmentsSync
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CityworksOperationalState
import com.welvavex.unity.cityworks.common.CityworksUserSync
import com.welvavex.unity.cityworks.common.CommonConfigSync
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations
import com.welvavex.unity.cityworks.inspections.InspectionTemplatesSync
import com.welvavex.unity.cityworks.map.MapServiceConfigurations
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestConfigurations
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestTemplateSync
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate
import com.welvavex.unity.cityworks.workorders.CustomFieldConfig
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
import com.welvavex.unity.cityworks.workorders.WorkOrderTemplatesSync
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.model.work.Sequence
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.SyncTaskResult
import com.welvavex.util.android.ws.WebServiceException
import com.welvavex.util.arcgis.GenerateGeodatabase
import java.text.SimpleDateFormat
import java.util.Date
import org.springframework.http.HttpStatus
import org.springframework.web.client.HttpClientErrorException
import org.sqlite.database.SQLException

/**
 * The companion holds a single instance that must be assigned before anything reads it; reading it
 * first throws UninitializedPropertyAccessException.
 */
abstract class SyncServiceKt : SyncService() {

    companion object {
        lateinit var instance: SyncServiceKt
    }

    // Checks whether the task may run and dispatches it to the matching download, push or pull step
    suspend fun runTask(
        syncTask: SyncService.SyncTask,
        params: Any?,
        userId: Long,
        applicationId: Long?
    ): SimpleTaskResult? {

        // Every SQLException and RuntimeException from the check, the token switch or any task
        // below becomes a FAILURE result. Other throwables still propagate to the caller.
        try {
            val taskCheckResult = syncTask.taskCheck(
                userId,
                applicationId,
            )
            // A task that is not allowed to run counts as SUCCESS, so skipping it does not fail
            // the sync run.
            if (!taskCheckResult.canSync)
                return SyncTaskResult(Date(), com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS)

            // When the task is tied to a sub tenant and the current token payload names a
            // different one, the token is swapped before the task runs. The task's requests then
            // carry a token for that sub tenant.
            if (taskCheckResult.subTenant != null) {
                val tokenObject = TokenManager.getInstance()?.tokenObject?.payload
                // A missing token object or payload compares as null here, which never equals a
                // non-null subTenant, so a new token is requested.
                if (tokenObject?.subTenant != taskCheckResult.subTenant) {
                    LogUtils.i("SUBTENANT ${syncTask.name} runTask checkResult: $taskCheckResult need to get new token for subTenant")
                    //update sub tenant
                    PrefUtils.getInstance().setLongPref(
                        State.Prefs.pk_login_subtenant.name,
                        taskCheckResult.subTenant ?: -1L
                    )
                    // The pref and the credentials are both updated before the token request, so
                    // getTokenObject builds its request from the new sub tenant.
                    val credentials = State.getInstance().credentials
                    credentials.subTenant = taskCheckResult.subTenant
                    // getting a new token for the sub tenant
                    LogUtils.i("SUBTENANT runTask getTokenObject: ${credentials.subTenant}")
                    TokenManager.getInstance()
                        .getTokenObject(credentials)
                }
            }

            // This when is an expression with no else branch, so it must cover every SyncTask. A
            // new task constant will not compile until a branch is added.
            val result = when (syncTask) {

                SyncService.SyncTask.PREPARE_CONFIG_DB -> prepareConfigDb()

                SyncService.SyncTask.CHECK_SERVER_VERSION -> checkServerVersion()

                SyncService.SyncTask.CHECK_APPLICATION_VERSIONS -> checkApplicationVersions(
                    userId
                )

                SyncService.SyncTask.CHECK_LAST_UPDATE_USERS -> checkLastUpdateUsers(userId)

                SyncService.SyncTask.COPY_USER_ASSIGNED_MODULES -> copyUserAssignedModules(
                    userId
                )

                // The stored token is deleted first so getToken cannot return the cached one. This
                // branch returns directly, and only a WebServiceException is mapped to FAILURE
                // here.
                SyncService.SyncTask.REFRESH_UNITY_TOKEN -> {
                    TokenManager.getInstance().deleteToken()
                    try {
                        TokenManager.getInstance()
                            .getToken(State.getInstance().credentials)
                    } catch (wsEx: WebServiceException) {
                        LogUtils.e("Error requesting Unity token", wsEx)
                        return SyncTaskResult(
                            Date(),
                            com.welvavex.util.android.ws.WebServiceException.ErrorStatus.FAILURE
                        )
                    }
                    return SimpleTaskResult.SUCCESS
                }

                SyncService.SyncTask.DOWNLOAD_USERS -> downloadUsers()

                SyncService.SyncTask.DOWNLOAD_USER_GROUPS -> downloadUserGroups()

                SyncService.SyncTask.GLOBAL_PARAMETERS -> downloadGlobalParameters(
                userId)

                SyncService.SyncTask.ORGANISATION_DATA -> downloadOrganisationData()

                SyncService.SyncTask.MODULES -> {
                    downloadModules(
                        userId,
                        params)
                }

                SyncService.SyncTask.DOMAIN_ITEM_CLASSIFICATIONS -> {
                    downloadDomainItemClassifications(
                        userId,
                        params
                    )
                }

                SyncService.SyncTask.WORK_ORDER_TYPES -> downloadWorkOrderTypes()

                SyncService.SyncTask.SCRIPTS -> downloadScripts()

                SyncService.SyncTask.ORGANISATIONAL_UNITS -> downloadOrganisationalUnits()

                SyncService.SyncTask.MODULE_ICONS -> downloadModuleIcons()

                SyncService.SyncTask.DOMAINS -> downloadDomains()

                SyncService.SyncTask.ESRI_AUTH_TOKEN -> downloadEsriAuthTokens(
                    "ref.ArcGIS_AndroidSDK",
                    true,
                    false
                )

                SyncService.SyncTask.ESRI_BASE_LAYER_DEF -> downloadEsriBaseLayerDefs()

                SyncService.SyncTask.ESRI_FEATURE_LAYER_DEFS -> downloadEsriFeatureLayerDefs(
                    userId
                )

                SyncService.SyncTask.WORK_ORDER_FORM_DEFINITION -> downloadWorkOrderFormDefinition()

                SyncService.SyncTask.STATUS_GROUPS -> downloadStatusGroups()

                SyncService.SyncTask.DOWNLOAD_WEBMAP_CONFIG_TMP -> downloadWebMapConfigForModule(
                    userId,
                    true
                )

                SyncService.SyncTask.VERIFY_CONFIG_DATA -> verifyConfigData(userId)

                SyncService.SyncTask.VERIFY_ORGUNIT_RELATIONSHIP -> verifyOrgUnitRelationShip()

                SyncService.SyncTask.FINISH_CONFIG_DB -> copyConfigDb(userId)

                SyncService.SyncTask.ARTIFACTS -> downloadArtifactList(userId)

                SyncService.SyncTask.ARTIFACTS_AUTO_DOWNLOAD -> autoDownloadArtifacts(
                    userId,
                    syncTask
                )

                SyncService.SyncTask.FINISH_UPDATE_DB -> finishUpdateDb()

                SyncService.SyncTask.DOWNLOAD_NTRIP_SERVERS -> downloadNtripServers()

                SyncService.SyncTask.DOWNLOAD_POSITIONING_CONFIGURATION -> downloadPositioningConfiguration()

                SyncService.SyncTask.COPY_POSITIONING_CONFIG -> copyPositioningConfigTables()

                SyncService.SyncTask.DOWNLOAD_GLOBAL_PARAMETERS -> downloadGlobalParameters(
                    userId
                )

                SyncService.SyncTask.COPY_GLOBAL_PARAMETERS -> copyGlobalParametersTable()

                SyncService.SyncTask.DOWNLOAD_GEODATABASE -> downloadGeodatabases(
                    false,
                    userId
                )

                SyncService.SyncTask.DOWNLOAD_GEODATABASE_TMP -> downloadGeodatabases(
                    true,
                    userId
                )

                SyncService.SyncTask.ARCGIS_CREATE_LOCAL_GEODATABASE -> arcgisCreateLocalGeodatabase(
                    userId
                )

                SyncService.SyncTask.WORK_ORDER_PUSH -> workOrderPush()

                SyncService.SyncTask.DELETE_FORMS_PUSH -> deleteFormsPush()

                // The storage backend is checked on every call, so S3 or ArcGIS attachment
                // handling follows the current setting for push, pull and download alike.
                SyncService.SyncTask.ESRI_ATTACHMENT_PUSH -> {
                    if (AttachmentData.isAmazonS3Storage())
                        awsAttachmentPush() else
                        esriAttachmentPush()
                }

                SyncService.SyncTask.ASSET_TYPES_PULL -> assetTypesPull()

                SyncService.SyncTask.WORK_ORDER_PULL -> workOrderPull(userId)

                SyncService.SyncTask.CHECK_AND_SYNC_TELOG_TASKS -> checkAndSyncTelogTasks(userId)

                SyncService.SyncTask.TELOG_CONFIG_PULL -> telogConfigPull(userId)

                SyncService.SyncTask.TELOG_SITES_PULL -> {
                    telogSitesPull(userId, taskCheckResult.subTenant)
                }

                SyncService.SyncTask.TELOG_SITETYPES_PULL -> telogSiteTypesPull(userId)

                SyncService.SyncTask.TELOG_GROUPS_PULL -> telogGroupsPull(userId)

                SyncService.SyncTask.TELOG_RTU_PULL -> telogRTUPull(userId)

                SyncService.SyncTask.TELOG_BATTERY_REPLACEMENT_UPDATE -> telogPostBatteryReplacementInfo(userId)

                SyncService.SyncTask.TELOG_MEASUREMENTS_PULL -> TelogSync.pullTelogMeasurements(userId)

                SyncService.SyncTask.TELOG_SENSOR_CHANNELS_PULL -> TelogSync.pullTelogSensorChannels(
                    userId
                )

                SyncService.SyncTask.TELOG_ATTACHMENTS_PULL -> TelogSync.pullTelogAttachments(userId)

                SyncService.SyncTask.TELOG_ATTACHMENTS_PUSH -> TelogSync.pushTelogAttachments(userId)

                SyncService.SyncTask.TELOG_ATTACHMENTS_UPLOAD -> telogAttachmentsUpload()

                SyncService.SyncTask.FINISH_TELOG_SYNC -> finishTelogSync(userId)

                SyncService.SyncTask.LEAK_ALERTS_PULL -> leakAlertsPull(userId)

                SyncService.SyncTask.ESRI_FORMS_AUTH_TOKEN -> downloadEsriAuthTokens(
                    null,
                    false,
                    true
                )
                SyncService.SyncTask.ESRI_ATTACHMENT_PULL -> {
                    if (AttachmentData.isAmazonS3Storage())
                        awsAttachmentPull(userId) else
                        esriAttachmentPull()
                }

                SyncService.SyncTask.ESRI_ATTACHMENT_DOWNLOAD -> {
                    if (AttachmentData.isAmazonS3Storage())
                        awsAttachmentDownload() else
                        esriAttachmentDownload()
                }

                SyncService.SyncTask.REFRESH_WEBMAP_CONFIG -> refreshWebMap()

                SyncService.SyncTask.CITYWORKS_LICENCE_CHECK -> {
                    // Without a Cityworks application the status is set to not licensed. Every
                    // later Cityworks task checks isCityworksLicenced and returns SUCCESS without
                    // calling the server.
                    if (!CityworksConfig.isCityworksApplicationAvail()) {
                        CityworksUserSync.cityworksStatus = CityworksOperationalState(false)
                        return SimpleTaskResult.SUCCESS
                    }
                    val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                    LogUtils.i("Cityworks Sync Start: ${simpleDateFormat.format(Date(System.currentTimeMillis()))}")
                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    CityworksUserSync.checkCityworksStatus(service)
                    // If the next sequence value is above -50000 (for example -10), the sequence
                    // is set to -50001. A value already at -50000 or below is left as it is.
                    if (Sequence.getNextVal() > -50000L) {
                        Sequence.updateSequence(-50001L)
                    }
                    SyncTaskResult(Date(), com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS)
                }

                // The order matters. User details and map service configuration are fetched before
                // the web map, ArcGIS tokens and feature layer definitions, and geodatabase
                // generation reads the layers those steps stored.
                SyncService.SyncTask.CITYWORKS_MAP_CONFIG_PULL -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    CityworksUserSync.downloadCityworksUserDetails(service)
                    val hasSyncEnabledWebmap: Boolean =
                        MapServiceConfigurations.syncMapServiceConfiguration(service)
                    downloadWebMapConfigForModule(userId, false)
                    downloadEsriAuthTokens(
                        "ref.ArcGIS_AndroidSDK",
                        false,
                        false
                    )
                    downloadEsriFeatureLayerDefs(userId, false)
                    if (hasSyncEnabledWebmap) {
                        val cityworksModule = CityworksConfig.findCityworksModule()
                        // Without a Cityworks module the id falls back to -1, so the layer lookup
                        // runs with an id no module has.
                        val cityworksApplicationId = cityworksModule?.id ?: -1L
                        val moduleMapLayers =
                            ConfigData.queryModuleMapLayersByModuleIds(
                                false,
                                listOf(cityworksApplicationId)
                            )
                        val mapLayerIds: ArrayList<Long> = arrayListOf()
                        for (moduleMapLayer in moduleMapLayers)
                            mapLayerIds.add(moduleMapLayer.mapLayer.id)
                        val mapLayers =
                            ConfigData.queryMapLayers(false, mapLayerIds)
                        // Only feature layers are generated, matched case-insensitively. Duplicate
                        // service URLs are removed, so two layers on one service start one
                        // generation.
                        val list = mapLayers.keys
                            .filter { it.layerType.equals("ArcGISFeatureLayer", ignoreCase = true) }
                            .map { it.serviceUrl }.distinct()
                        GenerateGeodatabase.getInstance()?.initiateGeodatabaseGeneration(list as List<String>)
                    }

                    // update the Cityworks map layer names
                    MapServiceConfigurations.updateCityworksMapLayerNames(service)

                    // Configs from the Unity server are deleted before the Cityworks
                    // classifications and map configs are inserted, so the deletion cannot remove
                    // the rows written just after it.
                    CityworksConfig.deleteCityworksConfigsReceivedFromUnityServer()

                    InspectionConfigurations.insertInspectionDomainItemClassification()
                    WorkOrderConfigurations.insertClassificationAndRelatedConfigs()
                    ServiceRequestConfigurations.insertServiceRequestDomainItemClassification(
                        userId
                    )
                    InspectionConfigurations.insertMapConfig()
                    ServiceRequestConfigurations.insertMapConfig()

                    // Cancellation is checked only once every step above has finished. It stops
                    // the geodatabase generation started in this branch and reports CANCELLED
                    // instead of SUCCESS.
                    if (isCancelled()) {
                        GenerateGeodatabase.getInstance()?.cancelTasks()
                        SyncTaskResult(
                            Date(),
                            com.welvavex.util.android.ws.WebServiceException.ErrorStatus.CANCELLED
                        )
                    } else
                        SyncTaskResult(
                            Date(),
                            com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS
                        )
                }

                SyncService.SyncTask.CITYWORKS_CONFIG_PULL -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())

                    // Asset groups and entity types are downloaded first, then the Cityworks
                    // config, then employee permissions.
                    CommonConfigSync.downloadAssetGroupsAndEntityTypes(service)
                    CommonConfigSync.downloadCityworksConfig(service)
                    CommonConfigSync.fetchAndPersistEmployeePermissions(service)

                    SyncTaskResult(Date(),
                        com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS)
                }

                SyncService.SyncTask.CITYWORKS_TEMPLATES_PULL -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    // The employee sid is narrowed to Int with toInt, which keeps only the low 32
                    // bits of a larger value.
                    val employeeSid = State.getInstance().currentCityworksEmployeeSid.toInt()
                    val mapLayers = CommonUtil.getMapLayers()
                    // Distinct layer names keep one template request per layer name when several
                    // map layers share a name.
                    val layerName = mapLayers.map { it.layerName }.distinct()

                    // Fetch inspection template
                    val inspectionTemplateLayerMap =
                        InspectionTemplatesSync.fetchTemplates(service, layerName)

                    val universalCustomFields =
                        CommonConfigSync.fetchUniversalCustomFields(service)

                    // A template linked to several layers appears once per layer in the map;
                    // converting to a set keeps each one once.
                    val listOfInspection =
                        inspectionTemplateLayerMap.values.flatten().toSet().toList()
                    val listOfSR = mutableListOf<Any>()

                    val srTemplateList =
                        CWServiceRequestTemplate.findAllTemplates()
                    val problemSids = srTemplateList.map { it.problemSid }
                    // Service request templates are requested only when stored templates exist, so
                    // no call is made with an empty problem sid list.
                    if (problemSids.isNotEmpty())
                        listOfSR.addAll(
                            ServiceRequestTemplateSync.fetchServiceRequestTemplates(
                                service,
                                problemSids
                            )
                        )

                    // Crew, cost and activity templates are persisted with the inspection and
                    // service request templates fetched above, so those fetches must come first.
                    CommonConfigSync.fetchAndPersistCrewCostAndActivityTemplates(
                        service,
                        employeeSid,
                        userId,
                        listOfInspection,
                        listOfSR,
                        universalCustomFields
                    )

                    // Fetch Work Order Templates
                    val woTemplateLayerMap =
                        WorkOrderTemplatesSync.fetchWoTemplateBases(service, layerName)
                    val listOfWo = woTemplateLayerMap.values.flatten()

                    //persist work order details and configs
                    WorkOrderTemplatesSync.persistWorkOrderTemplates(listOfWo, userId)

                    //Fetch the static custom field codeTypes
                    val customFieldMap =
                        CustomFieldConfig.fetchAndPersistCustomFieldAttributes(service)
                    CommonConfigSync.fetchAndPersistCustomFieldsCodeTypes(
                        service,
                        customFieldMap,
                        universalCustomFields
                    )

                    WorkOrderConfigurations.persistWorkorderUniversalCustomFields(
                        universalCustomFields
                    )

                    // The layer maps from the inspection and work order template fetches are
                    // joined with the map layers here, so this must run after both fetches.
                    CommonUtil.persistDomainItemTypeMapLayer(
                        mapLayers,
                        inspectionTemplateLayerMap,
                        woTemplateLayerMap
                    )

                    SyncTaskResult(Date(),
                        com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS)
                }

                SyncService.SyncTask.CITYWORKS_WORK_ACTIVITIES_UPLOAD -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    AllActivitySync.push(service)
                    SyncTaskResult(
                        Date(),
                        com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS
                    )
                }

                SyncService.SyncTask.CITYWORKS_ATTACHMENT_PUSH -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }
                    //Push attachment file to cityworks
                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    // This branch returns the attachment push result as it is, unlike the other
                    // Cityworks branches, which always report SUCCESS once their calls return.
                    AttachmentsSync.cityworksAttachmentPush(service)
                }

                SyncService.SyncTask.CITYWORKS_ACTIVITIES_PULL -> {
                    // If cityworks is not operational skipping
                    if (!CityworksUserSync.cityworksStatus.isCityworksLicenced) {
                        return SimpleTaskResult.SUCCESS
                    }

                    val service = CityworksAPIService(BaseUrlHelper.getBaseUrl())
                    val employeeSid =
                        State.getInstance().currentCityworksEmployeeSid.toInt()
                    // The employee sid is narrowed to Int the same way as in the templates pull.
                    AllActivitySync.sync(service, userId, employeeSid)
                    SyncTaskResult(
                        Date(),
                        com.welvavex.util.android.ws.WebServiceException.ErrorStatus.SUCCESS
                    )
                }

                SyncService.SyncTask.CITYWORKS_SYNC_COMPLETE -> {
                    val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                    LogUtils.i("Cityworks Sync Finish: ${simpleDateFormat.format(Date(System.currentTimeMillis()))}")
                    // An empty log line separates one Cityworks sync from the next in the log.
                    LogUtils.i("")
                    SimpleTaskResult.SUCCESS
                }

                SyncService.SyncTask.FINISH_WORK_DB -> finishWorkDb(userId)

                SyncService.SyncTask.SYNC_COMPLETE -> syncComplete()
            }
            return result
        } catch (sqlError: SQLException) {
            LogUtils.e(
                "Unexpected SQLException in ConfigSyncService $syncTask task",
                sqlError
            )
            return SimpleTaskResult.FAILURE
        } catch (ex: RuntimeException) {
            // HttpClientErrorException is a RuntimeException, so it is caught here and handled
            // before the generic case.
            if (ex is HttpClientErrorException) {
                LogUtils.e(
                    "Unexpected HttpClientErrorException in ConfigSyncService $syncTask task",
                    ex
                )
                // Only a 401 from the Telog config pull gets its own result. Any other client
                // error, including a 401 from another task, is logged a second time below and
                // reported as FAILURE.
                if (syncTask == SyncService.SyncTask.TELOG_CONFIG_PULL && ex.statusCode == HttpStatus.UNAUTHORIZED) {
                    // tell the rest of the code that we are unauthorized for telog
                    return SimpleTaskResult.UNAUTHORIZED_TELOG
                }
            }
            LogUtils.e(
                "Unexpected RuntimeException in ConfigSyncService $syncTask task",
                ex
            )
            return SimpleTaskResult.FAILURE
        }
    }

}
