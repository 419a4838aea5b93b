/*
 * Wraps a remote recorder REST API used for field work on RTUs, sites, channels, sensors,
 * templates, battery records, call status and alarms, and copies the outcomes into the local
 * domain-item database. Many operations come in pairs: a launch method starts a coroutine, and the
 * matching suspend method builds the URL from baseUrl, sends it through the inherited execute
 * helpers, parses the body with Gson and reports through a ProgressDelegate. The init block sets
 * baseUrl, the OkHttp client and the RTU work order type id, and later calls depend on all three.
 * Install and uninstall flows end by rewriting the site and RTU domain items and their
 * relationships, with a local-only fallback when the post-install refresh fails.
 */
package com.welvavex.unity.ws.telog

import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.RequestInterceptor
import com.welvavex.unity.ws.telog.general.TelogAPIService
import java.io.Serializable
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import com.welvavex.unity.data.DomainItemListItem
import kotlinx.coroutines.Dispatchers
import com.google.gson.reflect.TypeToken
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.json.work.telog.TelogRecorder
import com.welvavex.unity.json.work.telog.TelogRecorderAndTemplates
import java.lang.reflect.Type
import com.google.gson.Gson
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.json.work.telog.TelogIncludeResponse
import com.welvavex.unity.util.getText
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.ws.WebServiceException
import okhttp3.Headers
import kotlin.reflect.full.memberProperties
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.ws.Answer
import java.util.Date
import org.joda.time.DateTime
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.ws.TelogRTUPullTask
import com.welvavex.unity.json.work.telog.TelogSite
import com.welvavex.unity.model.common.Module
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.HashMap
import okhttp3.Request
import com.welvavex.unity.ws.TelogSitePullTask

/**
 * Client for recorder, battery and template calls against the Telog API rooted at baseUrl.
 *
 * Each launch method returns at once; the inherited call runs later on a GlobalScope coroutine,
 * and results reach the caller only through the delegate.
 */
class TelogService : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {
  /**
   * getSiteMeasurements drops every measurement whose linked measurement type has this class id,
   * so such measurements are never offered for channel assignment.
   */
  private val DIAGNOSTIC_MEASUREMENT_CLASS_ID = 9

  /**
   * Set at most once, in init, from the RTU classification. It stays null when the user database
   * helper is not initialized, or when no classification or work order type is found.
   * uninstallRTUFromSite, updateDB and postEnableDormantMode unwrap it with !!, so those paths
   * need it to have been resolved.
   */
  private var rtuWorkOrderTypeId: Long? = null

  /**
   * Load in base url from global parameters & set client for api usage
   */
  init {
    // The parameter is read for the current user, and a missing entry falls back to an empty
    // string rather than null. Every URL built later in this class starts with this value.
    val telogUrl =
      ConfigData.queryGlobalParameter(false, State.getInstance().currentUserId, "TELOG_DHS_TWA_URL")
        ?.`val` ?: ""

    baseUrl = telogUrl

    // The read timeout is four times the connect and write timeouts. RequestInterceptor runs for
    // every call made through this client, including the direct OkHttp call in
    // getSmartChannelMeasurements.
    val httpClient = OkHttpClient.Builder()
    httpClient.connectTimeout(30, TimeUnit.SECONDS)
    httpClient.readTimeout(120, TimeUnit.SECONDS)
    httpClient.writeTimeout(30, TimeUnit.SECONDS)
    httpClient.addInterceptor(RequestInterceptor())

    // Assigned to the inherited client property, which the inherited execute helpers and the
    // direct call in getSmartChannelMeasurements share.
    client = httpClient.build()

    // Load WorkOrderType for "RTU" classification
    val rtuClassId = if (CommonDatabaseHelper.isUserHelperInitialized()) {
      DomainItemClassification.findByShortCode(false, DomainItemClassification.ShortCodes.RTU.shortCode)
    } else {
      null
    }
    rtuClassId?.let {
      // it.id!! assumes a found classification carries an id. When no work order type matches, the
      // safe call leaves rtuWorkOrderTypeId null.
      rtuWorkOrderTypeId =
        ConfigData.findWorkOrderTypeForClassification(it.id!!)?.id
    }
  }

  /**
   * Sentinel id for the "<New>" entry that getSiteMeasurements appends to every successful list.
   * postSelectedChannelAssignments skips any channel mapped to this value, so the entry never
   * reaches the server.
   */
  private val dummyMeasurementId = -1


  /**
   * Exposes the sentinel so callers can tell the "<New>" entry apart from real measurements when
   * they build selected channel assignments.
   */
  fun getDummyMeasurementId(): Int {
    return dummyMeasurementId
  }

  /**
   * GlobalScope jobs are not children of any caller scope. They keep running after whatever
   * started them is gone, unless the returned Job is cancelled.
   */
  override fun launchGetMeasurements(
    siteDomainItemId: String,
    progressDelegate: ProgressDelegate<ArrayList<SiteMeasurement>, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      getMeasurements(siteDomainItemId, progressDelegate)
    }
  }

  /**
   * The RTU is passed as a domain item; getOldRTUAssignments uses only its external id.
   */
  override fun launchGetOldRTUAssignments(
    rtuDomainItem: DomainItem,
    progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      getOldRTUAssignments(rtuDomainItem, progressDelegate)
    }
  }

  /**
   * rtuDomainItemId goes into the request path and siteDomainItemId into the POST body, as the
   * getAutoMatchChannelAssignmentForRTU call shows.
   */
  override fun launchGetAutoMatchChannelAssignmentForRTU(
    rtuDomainItemId: String,
    siteDomainItemId: String,
    progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      getAutoMatchChannelAssignmentForRTU(
        rtuDomainItemId, siteDomainItemId,
        progressDelegate
      )
    }
  }

  /**
   * On success the delegate receives the plain channels followed by the smart sensor channels, as
   * combined by assignChannelsForRTU.
   */
  override fun launchAssignChannelsForRTU(
    rtuDomainItemId: String,
    progressDelegate: ProgressDelegate<ArrayList<RTUChannel>, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      assignChannelsForRTU(
        rtuDomainItemId,
        progressDelegate
      )
    }
  }

  /**
   * Commits the server's automatic channel matching. The site is passed as a domain item because
   * its external id goes into the body and its local id is used to find the RTU already installed
   * there.
   */
  override fun launchPostAutoChannelAssignments(
    rtuDomainItemId: String,
    siteDomainItem: DomainItem,
    progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      postAutoChannelAssignments(
        rtuDomainItemId = rtuDomainItemId,
        siteDomainItem = siteDomainItem,
        progressDelegate = progressDelegate
      )
    }
  }

  /**
   * A null map still posts a request, with an empty channelAssignments array.
   */
  override fun launchPostSelectedChannelAssignments(
    rtuDomainItemId: String,
    siteDomainItem: DomainItem,
    selectedChannelAssignments: Map<Int, Int>?,
    progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
  ): Job {
    return GlobalScope.launch {
      postSelectedChannelAssignments(
        rtuDomainItemId = rtuDomainItemId,
        siteDomainItem = siteDomainItem,
        selectedChannelAssignments = selectedChannelAssignments,
        progressDelegate = progressDelegate
      )
    }
  }

    // Launch helpers that start the service's suspending calls on the global coroutine scope.

    override fun launchCopyOldRTUConfig(rtuDomainItemId: String,
                                        otherRecId: String,
                                        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job =
        GlobalScope.launch { copyOldRTUConfig(rtuDomainItemId, otherRecId, delegate) }

    /**
     * Dispatchers.Default is also GlobalScope's default dispatcher. Unlike the other assignment
     * calls, the caller supplies the full assignment URL here.
     */
    override fun launchAssignRTUToSite(selectedSiteDomainItemListItem: DomainItemListItem,
                                       rtuDomainItemId: String,
                                       assignRTUToSiteUrl: String,
                                       delegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job =
        GlobalScope.launch(Dispatchers.Default) { assignRTUToSite(selectedSiteDomainItemListItem, rtuDomainItemId, assignRTUToSiteUrl, delegate) }

    /**
     * On success the local RTU and its site are updated before the delegate is called; see
     * uninstallRTUFromSite.
     */
    override fun launchUninstallRTUFromSite(rtuDomainItemId: String,
                                            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job =
        GlobalScope.launch { uninstallRTUFromSite(rtuDomainItemId, delegate) }

    /**
     * The flag comes after the delegate in this signature, so positional callers must keep that
     * order.
     */
    override fun launchEnableDormantMode(rtuDomainItemId: String,
                                         delegate: ProgressDelegate<SuccessResponse, ErrorResponse>,
                                         enableDormantMode: Boolean): Job =
        GlobalScope.launch {enableDormantMode(rtuDomainItemId, delegate, enableDormantMode) }

    /**
     * siteValuesMap is serialized whole as the site body, and it must hold a String under "name",
     * which createSite casts.
     */
    override fun launchCreateSite(siteValuesMap: Map<String, Any>,
                                  rtuDomainItem: DomainItem,
                                  progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job =
        GlobalScope.launch { createSite(siteValuesMap, rtuDomainItem, progressDelegate) }

    /**
     * Returns no Job, so callers cannot cancel or join the upload. A null delegate turns every
     * failure into a log line, and the loop moves on to the next model.
     */
    override fun launchPostBatteryReplacementTimeInfo(batteryReplacementList: List<BatteryReplacementModel>,
                                                      progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>?) {
        GlobalScope.launch {
            postBatteryReplacementTimeInfo(batteryReplacementList, progressDelegate)
        }
    }

    /**
     * This method will get recorder and template data
     *
     * @param featureDetail  Domain Item
     * @param delegate       Callback methods
     */
    override fun launchGetRecorderAndTemplates(
        featureDetail: FeatureDetail,
        delegate: ProgressDelegate<TelogRecorderAndTemplates, ErrorResponse>
    ): Job = GlobalScope.launch { getRecorderAndTemplates(featureDetail, delegate) }

    /**
     * This method will set Template For RTU - legacy Method Calls
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param templateName          Name of the template
     * @param delegate              API call delegate
     */
    override fun launchLegacySetTemplateForRTU(
        rtuDomainItemId: String,
        templateName: String,
        delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job {
        // Legacy path: the template is chosen by name and sent as sourceTemplateId to the recorder
        // endpoint itself, not to its /config endpoint.
        return GlobalScope.launch { setTemplateForRTU(rtuDomainItemId, templateName, delegate) }
    }

    /**
     * This method will set Template For RTU
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param templateSettingsJson  Device settings for RTU
     * @param delegate              API call delegate
     */
    override fun launchSetTemplateForRTU(
        rtuDomainItemId: String,
        templateSettingsJson: String,
        delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job {
        // Parsing runs inside the coroutine, so a malformed-JSON exception is raised there rather
        // than to the code that called this launch method.
        return GlobalScope.launch {
            // Attempt to parse TemplateSettingsJson
            val templateSettings = gson.fromJson(templateSettingsJson, TemplateSettings::class.java)
            // Delegates to the TemplateSettings overload, so both launch variants produce the same
            // PUT.
            setTemplateForRTU(rtuDomainItemId, templateSettings, delegate)
        }
    }

    /**
     * This method will set Template For RTU
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param templateSettings      Device settings for RTU
     * @param delegate              API call delegate
     */
    override fun launchSetTemplateForRTU(
        rtuDomainItemId: String,
        templateSettings: TemplateSettings,
        delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job {
        // Takes already-parsed settings, so no JSON parsing happens on this path.
        return GlobalScope.launch {
            setTemplateForRTU(rtuDomainItemId, templateSettings, delegate)
        }
    }

    /**
     * This method will update list of sensors for given RTU
     *
     * NOTE: This is done as an upsert operation \
     *       Any sensor that exists will be updated with latest information \
     *       Any sensor that doesn't exist will be added \
     *       Any sensor that was removed in a new update will also be removed
     *
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param sensorsJson           Sensors to add (As JSON)
     * @param delegate              API call delegate
     */
    override fun launchUpdateSensorsToRTU(
        rtuDomainItemId: String,
        sensorsJson: String,
        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job {
        return GlobalScope.launch {
            // Attempt to parse sensors JSON
            val sensorsType: Type = object : TypeToken<List<TelogSensor>>() {}.type
            // The anonymous TypeToken subclass keeps the List<TelogSensor> element type that
            // erasure would otherwise lose, so Gson builds TelogSensor objects rather than generic
            // maps.
            val sensors: List<TelogSensor> = gson.fromJson(sensorsJson, sensorsType)
            updateSensorsForRTU(rtuDomainItemId, sensors, delegate)
        }
    }

    /**
     * This method will update list of sensors for given RTU
     *
     * NOTE: This is done as an upsert operation \
     *       Any sensor that exists will be updated with latest information \
     *       Any sensor that doesn't exist will be added \
     *       Any sensor that was removed in a new update will also be removed
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param sensors               Sensors to add
     * @param delegate              API call delegate
     */
    override fun launchUpdateSensorsToRTU(
        rtuDomainItemId: String,
        sensors: List<TelogSensor>,
        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job {
        // Same request path as the JSON overload, minus the parsing step.
        return GlobalScope.launch { updateSensorsForRTU(rtuDomainItemId, sensors, delegate) }
    }

    /**
     * Sends one POST per model to that recorder's batteries endpoint, in list order. Each model
     * whose response is non-null produces its own onSuccessResponse, so one call can notify a
     * delegate several times. An empty list returns before any progress message is shown.
     */
    override suspend fun postBatteryReplacementTimeInfo(
        list: List<BatteryReplacementModel>,
        progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>?
    ) {
        if (list.isEmpty()) {
            return
        }
        // A fresh Gson instance is used here in place of the inherited gson property. Models are
        // therefore serialized with Gson's default settings.
        val gson = Gson()

        for (batteryReplacementModel in list) {
            // recId is URL-encoded so that an id containing reserved characters stays within a
            // single path segment.
            val updateBatteryReplacementURL = "$baseUrl/api/recorders/" +
                batteryReplacementModel.recId.toURLEncoded() + "/batteries"
            val requestBody = gson.toJson(batteryReplacementModel)
            progressDelegate?.updateProgressMessage(Platform.getInstance().getString(R.string.battery_replacement_update_progress))
            try {
                val model = executePostRequest(updateBatteryReplacementURL, requestBody)

                if (model.response != null) {
                    progressDelegate?.run {
                        val response = SuccessResponse()
                        // The reported update time is the model's own replacementDate, parsed by
                        // JsonUtils. It is not a time taken from the server response.
                        response.updateTime = JsonUtils.parseDate(batteryReplacementModel.replacementDate)
                        onSuccessResponse(response)
                    }
                } else {
                    LogUtils.i("Updating battery replacement time info failed for RTU ${batteryReplacementModel.recId}")
                }

            } catch (wse: WebServiceException) {
                // With a delegate the first failure ends the upload; without one the next model is tried
                progressDelegate?.run {
                    val errorResponse = ErrorResponse()
                    errorResponse.errorTitle = wse.uiMessage.title
                    // The message resource is formatted with the HTTP response code carried by the
                    // exception.
                    errorResponse.errorMessage = Platform.getInstance().getString(R.string.er_telog_api, wse.responseCode)
                    onFailureResponse(errorResponse)
                    return
                } ?: run {
                    LogUtils.i("Updating battery replacement time info failed for RTU ${batteryReplacementModel.recId}")
                }
            }
        }
    }


    /**
     * Makes three requests in order: the API version, the recorder with its sensors and sensor
     * ports, and then the templates filtered by the feature's product type and family. The
     * delegate receives a TelogRecorderAndTemplates only when both the recorder and a non-empty
     * template list come back. Every handled failure along the way ends in one onFailureResponse.
     */
    override suspend fun getRecorderAndTemplates(
        featureDetail: FeatureDetail,
        delegate: ProgressDelegate<TelogRecorderAndTemplates, ErrorResponse>
    ) {

        try {
            // The version is fetched first because it decides whether sensor and port names are
            // joined in from the include data. A WebServiceException other than 404 raised here
            // ends in the catch below.
            val apiVersion = getApiVersion()

            // Responses read under this header are parsed as include responses, each with a data
            // section and a linked section of models and relation maps.
            val headers = mapOf(
                "Accept" to "application/json;format=include"
            )

            val recorderTypeToken: Type = object : TypeToken<TelogIncludeResponse.TelogIncludeRecorderResponse>() {}.type
            delegate.updateProgressMessage(getText(R.string.fetching_recorder_template_progress))
            // The recorder is addressed by the domain item's external id. featureDetail.id is the
            // local id and serves only for the lookup.
            val repUI = DomainItem.findById(featureDetail.id).externalDomainItemId
            val getFavouritesURL = "$baseUrl/api/recorders/$repUI?include=sensors,sensorports"

            val recorderResponse1 = executeGetRequest(getFavouritesURL, Headers.of(headers))

            // Every branch below that leaves this unset returns, so the value is always assigned
            // by the time the template request runs.
            val recorder: TelogRecorder?


            if (recorderResponse1.response != null) {
                val recorderIncludeResponse: TelogIncludeResponse.TelogIncludeRecorderResponse =
                    gson.fromJson(
                        recorderResponse1.responseBody,
                        recorderTypeToken
                    )
                if (recorderIncludeResponse.data != null) {
                    // For servers not on the legacy template API, sensors and port names are
                    // attached from the linked section before the recorder is kept.
                    if (!apiVersion.isLegacyTemplateApi()) {
                        updateSensorsAndSensorPorts(recorderIncludeResponse)
                    }
                    recorder = recorderIncludeResponse.data

                } else {
                    val error = ErrorResponse()
                    error.errorMessage = getText(R.string.no_recorder_found)
                    delegate.onFailureResponse(error)
                    return
                }
            } else {
                delegate.onFailureResponse(ErrorResponse())
                return
            }

            // Both values stay empty strings when featureDetail is not a DomainItemDetail or lacks
            // the keys, and they are still sent as empty query parameters.
            var productType = ""
            var productFamily = ""
            if (featureDetail is DomainItemDetail) {
                productType = featureDetail.values["productType"]?.toString() ?: ""
                productFamily = featureDetail.values["productFamily"]?.toString() ?: ""
            }

            // For example, productType X1 and productFamily F give
            // /api/recorders/?template=true&productType=X1&productFamily=F&include=sensors,sensorports
            // under baseUrl.
            val templateURL =
                "$baseUrl/api/recorders/?template=true&productType=$productType&productFamily=$productFamily&include=sensors,sensorports"

            val templatesTypeToken: Type = object : TypeToken<TelogIncludeResponse.TelogIncludeRTUResponse>() {}.type

            val recorderResponse = executeGetRequest(templateURL, Headers.of(headers))
            if (recorderResponse.response != null) {
                val telogIncludeRTUResponse: TelogIncludeResponse.TelogIncludeRTUResponse =
                    gson.fromJson(recorderResponse.responseBody, templatesTypeToken)

                // An empty template list is reported as a failure, even though the recorder itself
                // was found.
                if (telogIncludeRTUResponse.data.isNotEmpty()) {
                    if (!apiVersion.isLegacyTemplateApi()) {
                        updateSensorsAndSensorPorts(telogIncludeRTUResponse)
                    }
                    val camp = TelogRecorderAndTemplates(recorder!!, telogIncludeRTUResponse.data,apiVersion.isLegacyTemplateApi())
                    delegate.onSuccessResponse(camp)
                } else {
                    val error = ErrorResponse()
                    error.errorMessage = getText(R.string.no_templates_found)
                    delegate.onFailureResponse(error)
                }

            } else {
                delegate.onFailureResponse(ErrorResponse())
            }

        } catch (wse: WebServiceException) {
            val errorResponse = ErrorResponse()
            errorResponse.errorTitle = wse.uiMessage.title
            errorResponse.errorMessage = Platform.getInstance().getString(R.string.er_telog_api, wse.responseCode)
            delegate.onFailureResponse(errorResponse)
            // The warning names the feature's recType value rather than its id.
            LogUtils.w("No Templates found for RTU ${featureDetail["recType"]}", wse)
        }
    }

    /**
     * Attaches linked sensors and sensor port names to each recorder of a multi-recorder include
     * response. A recorder's relation key joins one part per relationKeys entry with '|', where
     * "id" contributes recorder.id and any other property name contributes an empty part. For
     * example, recorder id 42 gives key "42" for ["id"] and "42|" for ["id", p]. first throws
     * NoSuchElementException if a relation key names no TelogRecorder property.
     */
    private fun updateSensorsAndSensorPorts(includeResponse: TelogIncludeResponse.TelogIncludeRTUResponse)
    {
        // Uses Kotlin reflection over TelogRecorder once per call. The list only checks that
        // relation key names exist; values come from the when branches below.
        val templateProps = TelogRecorder::class.memberProperties
        // Sensors
        val sensorKeyProperties = mutableListOf<String>().run {
            includeResponse.linked.sensors.relationKeys.forEach { add(it) }
            this
        }
        includeResponse.data.forEach { recorder ->
            var key = ""
            sensorKeyProperties.forEachIndexed { i, prop ->
                // every relation key must name a property of the model
                key += templateProps.first { it.name == prop }.let { templateProp ->
                    when (templateProp.name) {
                        // only the id contributes a value to the key
                        "id" -> recorder.id
                        else -> ""
                    }
                }
                // The separator goes between parts and never after the last one, so for a single
                // relation key the key is just the id.
                if (i < sensorKeyProperties.size - 1) key += '|'
            }
            // A recorder with no relation entry, or with an empty one, keeps whatever sensors list
            // it already had.
            includeResponse.linked.sensors.relations[key]?.let { sensorRelations ->
                if (sensorRelations.any()) {
                    // Relation ids that have no matching model are skipped, so the new list can be
                    // shorter than the relation list. The new list replaces recorder.sensors.
                    recorder.sensors = mutableListOf<TelogSensor>().also { sensorsWithNames ->
                        sensorRelations.forEach { // collect the linked sensor models
                            includeResponse.linked.sensors.models[it]?.let { sensor ->
                                sensorsWithNames.add(sensor)
                            }
                        }
                    }
                }
            }
        }
        // Sensor Ports
        val sensorPortKeyProperties = mutableListOf<String>().run {
            includeResponse.linked.sensorports.relationKeys.forEach { add(it) }
            this
        }
        includeResponse.data.forEach { recorder ->
            var key = ""
            sensorPortKeyProperties.forEachIndexed { i, prop ->
                // every relation key must name a property of the model
                key += templateProps.first { it.name == prop }.let { templateProp ->
                    when (templateProp.name) {
                        // only the id contributes a value to the key
                        "id" -> recorder.id
                        else -> ""
                    }
                }
                if (i < sensorPortKeyProperties.size - 1) key += '|'
            }
            includeResponse.linked.sensorports.relations[key]?.let { relations ->
                if (relations.any()) {
                    // portId!! requires every linked port to carry a port id. When two ports share
                    // a port id, the one later in relation order wins.
                    val sensorPortsByPortId = mutableMapOf<Long, TelogSensorPort>().also { sensorPortsByPortId -> // key by the port id
                        relations.forEach { // collect the linked sensor port models
                            includeResponse.linked.sensorports.models[it]?.let { sensorPort ->
                                sensorPortsByPortId[sensorPort.portId!!] = sensorPort
                            }
                        }
                    }
                    // Relies on the sensor pass above having run first, since names are written
                    // onto recorder.sensors. A sensor whose sensorPort matches no port gets a null
                    // sensorPortName.
                    recorder.sensors?.let { sensors ->
                        sensors.forEach { sensor -> // for each sensor set the name of the sensor's port from the port matching by port id
                            sensor.sensorPortName = sensorPortsByPortId[sensor.sensorPort]?.portName
                        }
                    }
                }
            }
        }
    }

    /**
     * Same joining as the list overload, applied to the single recorder in data. Here key is one
     * shared variable across both passes, so it is reset before the port pass.
     */
    private fun updateSensorsAndSensorPorts(includeResponse: TelogIncludeResponse.TelogIncludeRecorderResponse)
    {
        val templateProps = TelogRecorder::class.memberProperties
        // Sensors
        val sensorKeyProperties = mutableListOf<String>().run {
            includeResponse.linked.sensors.relationKeys.forEach { add(it) }
            this
        }
        var key = ""
        sensorKeyProperties.forEachIndexed { i, prop ->
            // every relation key must name a property of the model
            key += templateProps.first { it.name == prop }.let { templateProp ->
                when (templateProp.name) {
                    // only the id contributes a value to the key
                    "id" -> includeResponse.data.id
                    else -> ""
                }
            }
            if (i < sensorKeyProperties.size - 1) key += '|'
        }
        includeResponse.linked.sensors.relations[key]?.let { sensorRelations ->
            if (sensorRelations.any()) {
                val sensorsWithNames = mutableListOf<TelogSensor>()
                sensorRelations.forEach { // collect the linked sensor models
                    includeResponse.linked.sensors.models[it]?.let { sensor ->
                        sensorsWithNames.add(sensor)
                    }
                }
                // Replaces the recorder's sensors only when at least one relation exists. Relation
                // ids without a model are dropped from the list.
                includeResponse.data.sensors = sensorsWithNames
            }
        }
        // Sensor Ports
        val sensorPortKeyProperties = mutableListOf<String>().run {
            includeResponse.linked.sensorports.relationKeys.forEach { add(it) }
            this
        }
        // Without this reset, the port key would be appended to the sensor key and would match no
        // relation.
        key = ""
        sensorPortKeyProperties.forEachIndexed { i, prop ->
            // every relation key must name a property of the model
            key += templateProps.first { it.name == prop }.let { templateProp ->
                when (templateProp.name) {
                    // only the id contributes a value to the key
                    "id" -> includeResponse.data.id
                    else -> ""
                }
            }
            if (i < sensorPortKeyProperties.size - 1) key += '|'
        }
        includeResponse.linked.sensorports.relations[key]?.let { relations ->
            if (relations.any()) {
                // Ports are indexed by port id, and sensors below look them up by their sensorPort
                // value.
                val sensorPortsByPortId = mutableMapOf<Long, TelogSensorPort>()
                .also { sensorPortsByPortId -> // key by the port id
                    relations.forEach { // collect the linked sensor port models
                        includeResponse.linked.sensorports.models[it]?.let { sensorPort ->
                            sensorPortsByPortId[sensorPort.portId!!] = sensorPort
                        }
                    }
                }
                includeResponse.data.sensors?.let { sensors ->
                    sensors.forEach { sensor -> // for each sensor set the name of the sensor's port from the port matching by port id
                        sensor.sensorPortName =
                            sensorPortsByPortId[sensor.sensorPort]?.portName
                    }
                }
            }
        }
    }

    /**
     * Applies a recorder template to an RTU
     * @param rtuDomainItemId - to which rtu to apply this to
     * @param templateName - template to apply
     * @param delegate - report back to caller the result of the request
     *
     * @see TelogRecorder
     */
    override suspend fun setTemplateForRTU(
        rtuDomainItemId: String,
        templateName: String,
        delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ) {

        // The progress message is shown before the request is built, so it appears even when the
        // request later fails.
        delegate.updateProgressMessage(getText(R.string.applying_template))
        val url = baseUrl + "/api/recorders/" + rtuDomainItemId
        // gson.toJson turns the name into a quoted, escaped JSON string, so a name containing
        // quotes still yields valid JSON; for example, a"b becomes "a\"b".
        val jsonString = """
                        {
                            "sourceTemplateId" : ${gson.toJson(templateName)}
                        }
                        """.trimIndent()
        try {
            val response = executePutRequest(url, jsonString)
            // Gson returns null for a null or empty body. That null result is reported below as a
            // template error rather than as success.
            val result = gson.fromJson<TelogRecorder>(response.responseBody, object : TypeToken<TelogRecorder>() {}.type)
            if (result != null) {
                delegate.onSuccessResponse(result)
                return
            }
            // if we get here the return was bad, so fake up an error
            val errorResponse = ErrorResponse()
            errorResponse.errorMessage = getText(R.string.apply_template_error)
            delegate.onFailureResponse(errorResponse)
        } catch (e: WebServiceException) {
            // the request failed, so report a generic error
            val errorResponse = ErrorResponse()
            // The title is a fixed generic resource and is not taken from the exception's message.
            errorResponse.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
            errorResponse.errorMessage = getText(R.string.apply_template_error)
            delegate.onFailureResponse(errorResponse)
            LogUtils.w("Setting Template $templateName For RTU $rtuDomainItemId failed", e)
        }
    }

    /**
     * Unlike the legacy overload, this one PUTs to the recorder's /config endpoint. It sends
     * templateId as otherRecId and copies each preserve and disable flag from templateSettings.
     * The JSON names preserveAlarm and disableAlarm are singular, while the properties they come
     * from are plural.
     */
    override suspend fun setTemplateForRTU(rtuDomainItemId: String, templateSettings: TemplateSettings, delegate: ProgressDelegate<TelogRecorder, ErrorResponse>){
        delegate.updateProgressMessage(getText(R.string.applying_template))
        val url = baseUrl + "/api/recorders/$rtuDomainItemId/config"
        val body = """
                        {
                            "otherRecId": "${templateSettings.templateId}",
                            "preserveCommunications": ${templateSettings.preserveCommunications},
                            "preserveChannelAndSensor": ${templateSettings.preserveChannelAndSensor},
                            "preserveSensorConfig": ${templateSettings.preserveSensorConfig},
                            "preserveAlarm": ${templateSettings.preserveAlarms},
                            "preserveImpulse": ${templateSettings.preserveImpulse},
                            "disableAlarm": ${templateSettings.disableAlarms},
                            "disableImpulse": ${templateSettings.disableImpulse}
                        }
                        """.trimIndent()

        try {
            val jsonResponse = executePutRequest(url, body)
            // A body that parses to null is reported through the else branch with the same
            // apply_template_error message the catch uses.
            val recorderTemplate: TelogRecorder? = gson.fromJson<TelogRecorder>(jsonResponse.responseBody, object : TypeToken<TelogRecorder>() {}.type)
            if (recorderTemplate != null) {
                delegate.onSuccessResponse(recorderTemplate)
            } else {
                val error = ErrorResponse()
                error.errorMessage = getText(R.string.apply_template_error)
                delegate.onFailureResponse(error)
            }
        } catch (e: WebServiceException) {
            val error = ErrorResponse()
            error.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
            error.errorMessage = getText(R.string.apply_template_error)
            delegate.onFailureResponse(error)
            LogUtils.w("Setting Template " + templateSettings.templateId + " For RTU " + rtuDomainItemId + " failed", e)
        }
    }

    /**
     * Sends one PUT per sensor to its sensorIndex endpoint, carrying only sensorParameters. The
     * loop stops at the first response that parses to null, so later sensors are not sent while
     * earlier ones stay updated on the server. An empty list sends nothing and reports success.
     */
    override suspend fun updateSensorsForRTU(rtuDomainItemId: String, sensors: List<TelogSensor>, delegate: ProgressDelegate<SuccessResponse, ErrorResponse>){
        delegate.updateProgressMessage(getText(R.string.updating_sensors))
        var success = true
        try{

            for(sensor in sensors) {

                val url = baseUrl + "/api/recorders/$rtuDomainItemId/sensors/${sensor.sensorIndex}"
                // Only the sensor's parameters are serialized. Other TelogSensor fields are not
                // part of the body.
                val body = """
                            {
                                "sensorParameters": ${gson.toJson(sensor.sensorParameters)}
                            }
                            """.trimIndent()

                val sensorResponse = executePutRequest(url, body)
                val sensorTemplate: TelogSensor? = gson.fromJson<TelogSensor>(sensorResponse.responseBody, object : TypeToken<TelogSensor>() {}.type)

                if (sensorTemplate != null) {
                    LogUtils.i("Successfully updated Sensor ${sensor.sensorIndex} for RTU: $rtuDomainItemId")
                } else {
                    LogUtils.w("Updating Sensor ${sensor.sensorIndex} for RTU: $rtuDomainItemId failed!")
                    // Clearing success and breaking makes the failure message below cover every
                    // sensor that was skipped.
                    success = false
                    break
                }
            }

            if(success)
                delegate.onSuccessResponse(SuccessResponse())
            else{
                val error = ErrorResponse()
                error.errorMessage = getText(R.string.update_sensors_error)
                delegate.onFailureResponse(error)
            }
        } catch (e: WebServiceException) {
            val error = ErrorResponse()
            error.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
            error.errorMessage = getText(R.string.update_sensors_error)
            delegate.onFailureResponse(error)
            LogUtils.w("Updating Sensors For RTU " + rtuDomainItemId + " failed", e)
        }
    }

    /**
     * getSiteMeasurements turns a WebServiceException into an empty list and otherwise always
     * appends the "<New>" entry. This failure branch is therefore reached only after a request
     * failure inside it.
     */
    override suspend fun getMeasurements(siteDomainItemId: String, progressDelegate: ProgressDelegate<ArrayList<SiteMeasurement>, ErrorResponse>){
        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.retreiving_site_measurements))
        val siteMeasurements = getSiteMeasurements(siteDomainItemId)
        if (siteMeasurements.isNotEmpty()) {
            progressDelegate.onSuccessResponse(siteMeasurements)
        } else {
            val error = ErrorResponse()
            error.errorMessage = "No SiteMeasurements found"
            progressDelegate.onFailureResponse(error)
        }
    }

    /**
     * Loads every measurement with its measurement types, units and channels. No exception is
     * caught here; request and parse errors propagate to the caller.
     */
    suspend fun getMeasurements(): TelogIncludeResponse<List<SiteMeasurement>>?{
        val url = baseUrl + "/api/measurements?include=measurementtypes,units,channels"
        val headers = mapOf( "Accept" to "application/json;format=include")
        val jsonResponse = executeGetRequest(url, Headers.of(headers))
        return gson.fromJson(jsonResponse.responseBody, object : TypeToken<TelogIncludeResponse<List<SiteMeasurement>>>() {}.type)
    }

    /**
     * Loads every sensor channel with its linked measurements, as an include response. Exceptions
     * propagate to the caller.
     */
    suspend fun getSensorChannels(): TelogIncludeResponse<List<TelogSensorChannel>>{
        val url = baseUrl + "/api/sensorchannels?include=measurements"
        val headers = mapOf( "Accept" to "application/json;format=include")
        val jsonResponse = executeGetRequest(url, Headers.of(headers))
        return gson.fromJson(jsonResponse.responseBody, object : TypeToken<TelogIncludeResponse<List<TelogSensorChannel>>>() {}.type)
    }

    /**
     * A 404 maps to the fixed fallback version string; every other WebServiceException is
     * rethrown. In getRecorderAndTemplates, a rethrown exception becomes a delegate failure.
     */
    suspend fun getApiVersion(): ApiVersion {
        try {
            val url = baseUrl + "/api/info"
            val httpResponse = executeGetRequest(url)
            val response = httpResponse.responseBody
            val apiInfo: ApiInfo = gson.fromJson(response, object : TypeToken<ApiInfo>() {}.type)
            return ApiVersion(apiInfo.version)
        } catch (wse: WebServiceException) {
            if (wse.errorStatus == WebServiceException.ErrorStatus.NOT_FOUND) {
                // Servers without the info endpoint report a fallback version
                return ApiVersion("-1.1")
            }
            throw wse
        }
    }

    /**
     * With a lastSyncDate, only documents whose modifiedTime is at or after it are requested. The
     * date is formatted by Joda DateTime.toString in ISO-8601 and then URL-encoded, because it
     * contains characters such as ':' and '+'.
     */
    suspend fun getSiteDocuments(lastSyncDate: Date?): List<SiteDocument> {
        var url: String
        if (lastSyncDate != null) {
            url =
                baseUrl + "/api/sitedocuments?modifiedTime[gte]=" + (DateTime(lastSyncDate).toString()).toURLEncoded()
        } else {
            url = baseUrl + "/api/sitedocuments"
        }


        val httpResponse = executeGetRequest(url)
        val responseBody = httpResponse.responseBody
        return gson.fromJson(responseBody, object : TypeToken<List<SiteDocument>>() {}.type)
    }


    /**
     * Passes a path, not a full URL, to the inherited put. The attachment fields pass through a
     * string template before gson.toJson, so a null name becomes the quoted text "null" rather
     * than a JSON null.
     */
    suspend fun putSiteDocument(siteId: String, attachment: AttachmentData):Answer<String> {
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


   /**
    * Builds the list offered for channel assignment. It keeps the raw, non-virtual, non-hidden,
    * non-diagnostic measurements of the site, suffixes each name with its unit short name, adds a
    * "<New>" entry carrying the sentinel id, and sorts everything by name.
    */
   private suspend fun getSiteMeasurements(siteDomainItemId: String): ArrayList<SiteMeasurement> {
        try {
            val url =
                baseUrl + "/api/sites/" + siteDomainItemId + "/measurements?include=measurementtypes,units&associated=false"

            val headers: MutableMap<String, String> = mutableMapOf()
            headers.put("Accept", "application/json;format=include")
            val httpResponse = executeGetRequest(url, Headers.of(headers))
            val response = httpResponse.responseBody
            val siteIncludeResponse: TelogIncludeResponse<List<SiteMeasurement>>? =
                gson.fromJson(response, object : TypeToken<TelogIncludeResponse<List<SiteMeasurement>>>() {}.type)
            var siteMeasurements: List<SiteMeasurement>? = siteIncludeResponse?.data

            if (siteMeasurements.isNullOrEmpty())
                siteMeasurements = ArrayList()

            val measurements = ArrayList<SiteMeasurement>()
            for (siteMeasurement in siteMeasurements) {
                var measurementType: MeasurementType? = null
                var measurementTypeId: String?

                measurementTypeId = siteIncludeResponse?.linked?.measurementtypes?.relations?.get("${siteMeasurement.id}")?.get(0)
                measurementType = siteIncludeResponse?.linked?.measurementtypes?.models?.get(measurementTypeId)

                // The measurement's own isHidden wins. The type's value is used only when the
                // measurement's is null.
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
                // For example, a measurement named Flow whose unit short name is gpm becomes "Flow
                // (gpm)". The suffix is added only to measurements that passed the filter.
                siteMeasurement.name = siteMeasurement.name + " (" + unit?.shortName + ')'
            }
            // Add dummy measurement
            val dummyMeasurement = SiteMeasurement()
            dummyMeasurement.id = dummyMeasurementId
            dummyMeasurement.name = "<New>"
            measurements.add(dummyMeasurement)
            // Sorting uses plain string order, so "<New>" ('<') lands after names that start with
            // digits and before names that start with letters.
            measurements.sortBy { it.name }
            return measurements
        } catch (wse: WebServiceException) {
            // Request failures fall through to an empty list
        }
        // Reached only after the catch above, which discards the partly built list.
        return ArrayList<SiteMeasurement>()
    }


    /**
     * Hands the relative channels path and includes = true to the inherited get, returning its
     * Answer without parsing it here.
     */
    override suspend fun getRecorderChannelAssignments(recorderId: String): Answer<String> {
        val urlIv = "/api/recorders/" + recorderId.toURLEncoded() + "/channels?include=measurements"
        val includesIv = true
        return get<String>(urlIv, includes = includesIv)
    }

    /**
     * Merges plain channel assignments and smart sensor channel assignments into one channel-id to
     * measurement-id map. Smart entries overwrite plain ones that share a channel id. A failed
     * smart lookup returns null and leaves only the plain map. Success is reported whenever no
     * exception escapes, even when both lookups came back empty.
     */
    override suspend fun getOldRTUAssignments(rtuDomainItem: DomainItem,
                                               progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
    ) {

        val rtu_id = rtuDomainItem.externalDomainItemId
        progressDelegate.updateProgressMessage(
            Platform.getInstance().getString(R.string.retreiving__old_rtu_details))
       val channelAssignmentsList = getRTUChannelAssignmentsWithInclude(rtu_id)
        getRTUSmartChannelAssignmentsWithInclude(rtu_id)?.let {
            channelAssignmentsList.putAll(it)
        }
        progressDelegate.onSuccessResponse(channelAssignmentsList)
    }

    /**
     * For each enabled channel, scans every measurement relation and keeps the first measurement
     * id of each relation whose key's first '|' segment equals the channel id. For example,
     * relation "31|7" -> ["2"] with enabled channel 31 gives 31 -> 2. When several relations
     * match, the last one scanned wins.
     */
    private suspend fun getRTUChannelAssignmentsWithInclude(rtuId: String): HashMap<Int, Int> {
        val channelAssignmentsMap = HashMap<Int, Int>()
        val url = "${baseUrl}/api/recorders/${rtuId.toURLEncoded()}/channels?include=measurements"
        try {
            val headers = mapOf("Accept" to "application/json;format=include")
            val response = executeGetRequest(url, Headers.of(headers))
            response.responseBody?.let {
                val type = object : TypeToken<ChannelMeasurementsResponse>() {}.type
                // A body that parses to null returns a fresh empty map. The catch below can only
                // fire on the request, before anything is added, so it also yields an empty map.
                val channelMeasurementsResponse = gson.fromJson<ChannelMeasurementsResponse>(it, type) ?: return HashMap()
                channelMeasurementsResponse.let {
                    it.data?.forEach { channel ->
                        if (channel.enabled) {
                            // Relation keys look like "<channelId>|...", the first value is the measurement id
                            channelMeasurementsResponse.linked?.measurements?.relations?.forEach {
                                val chnl = it.key.split("|")[0]
                                if(chnl == channel.id.toString()){
                                    // channel.id!! is reached only after the id's string form
                                    // matched a key segment, and it is the value used as the map
                                    // key.
                                    channelAssignmentsMap[channel.id!!] = it.value[0].toInt()
                                }
                            }
                        }
                    }
                }
            }

        } catch (e: WebServiceException) {
            // Return whatever assignments were collected so far
        }
        return channelAssignmentsMap
    }

    /*
    POST /api/recorders/{recorderId}/assignments?autoAssignChannels=true&preview=true

    {
    "siteId" : <siteId>
    }
 */
    override suspend fun getRecorderAutoChannelAssignments(
        recorderId: String,
        siteId: String
    ): Answer<String> {
        // Posts with preview=true through the inherited post and returns the raw Answer. siteId is
        // inserted into the body exactly as given, without quotes.
        val sb = StringBuilder()

        sb.append(
            """
                        {
                            "siteId" : $siteId
                        }
                        """.trimIndent()
        )
        val jsonString = sb.toString()

        return post(
            "/api/recorders/${recorderId.toURLEncoded()}/assignments?autoAssignChannels=true&preview=true",
            jsonString
        )
    }

    override suspend fun getAutoMatchChannelAssignmentForRTU(
        rtuDomainItemId: String,
        siteDomainItemId: String,
        progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
    ) {
        // A null map, meaning no body, an unparsable body, no channelAssignments list, or a
        // request failure, ends in a bare ErrorResponse. The elvis returns the Unit result of
        // onFailureResponse.
        val channelAssignments: Map<Int, Int> =  getRTUChannelAssignmentsForAutoMatch(
            url = "${baseUrl}/api/recorders/${rtuDomainItemId.toURLEncoded()}/assignments?autoAssignChannels=true&preview=true",
            siteId = siteDomainItemId
        ) ?: return progressDelegate.onFailureResponse(ErrorResponse())

        progressDelegate.onSuccessResponse(channelAssignments)
    }

    override suspend fun assignChannelsForRTU(
        rtuDomainItemId: String,
        progressDelegate: ProgressDelegate<ArrayList<RTUChannel>, ErrorResponse>
    ) {
        // Both lookups always run, even when the first one fails. If both fail, the smart channel
        // error replaces the plain one.
        var errorResponse: ErrorResponse? = null
        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.preparing_rtu_install))

        val channelList = ArrayList<RTUChannel>()
        val channelResponse = getRTUChannels(rtuDomainItemId)
        if (channelResponse is ErrorResponse) errorResponse = channelResponse

        val smartChannelResponse = getRTUSmartChannel(rtuDomainItemId)
        if (smartChannelResponse is ErrorResponse) errorResponse = smartChannelResponse

        errorResponse?.let { progressDelegate.onFailureResponse(errorResponse) } ?: run {
            // The casts hold because getRTUChannels and getRTUSmartChannel each return either an
            // ErrorResponse or an ArrayList<RTUChannel>, and no error was recorded on this branch.
            channelList.addAll(channelResponse as ArrayList<RTUChannel>)
            channelList.addAll(smartChannelResponse as ArrayList<RTUChannel>)
            progressDelegate.onSuccessResponse(channelList)
        }
    }

    /*
      Manual channel assignment based on rtu's channels and meters(trailers)
       PUT /api/recorders/{recorderId}/assignments?autoAssignChannels=false&preview=false
            {
                "siteId": <siteId>,
                "channelAssignments":[
                    {
                    "channelId": 31,
                     "measurementId": 2
                     }
                ]
            }
  */

    override suspend fun setRecorderChannelAssignments(
        recorderId: String, siteId: String,
        channelAssignments: Map<Int, Int>
    ): Answer<String> {
        // The body carries the assignments as the JSON array built by channelAssignmentsToJSON.
        // siteId is inserted without quotes.
        val sb = StringBuilder()
        sb.append(
            """
                        {
                            "siteId" : $siteId,
                            "channelAssignments" : ${channelAssignmentsToJSON(channelAssignments)}
                        }
                        """.trimIndent()
        )

        val jsonString = sb.toString()

        return put("/api/recorders/${recorderId.toURLEncoded()}/assignments?autoAssignChannels=false&preview=false", jsonString)
    }

    /**
     * The local data class fixes the Gson field names, so {31=2} becomes
     * [{"channelId":31,"measurementId":2}]. postSelectedChannelAssignments uses chnlId and measId
     * instead. Array order follows the map's iteration order.
     */
    private fun channelAssignmentsToJSON(channelAssignments:Map<Int, Int>) : String{
        data class Assignment(val channelId: Int, val measurementId: Int)

        val gson = gson
        val assignments = channelAssignments.map {
            Assignment(it.key, it.value)
        }
        return gson.toJson(assignments)
    }

    /**
     * Commits the server's automatic assignment (preview=false) of the RTU to the site's external
     * id. On a non-null response it finds the RTU currently installed at the site, refreshes the
     * local data, and reports the site name together with that old RTU's external id.
     */
    override suspend fun postAutoChannelAssignments(
        rtuDomainItemId: String,
        siteDomainItem: DomainItem,
        progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ) {
        val baseUrl = baseUrl
        val recorderId = rtuDomainItemId
        val url =
            baseUrl + "/api/recorders/" + recorderId.toURLEncoded() + "/assignments?autoAssignChannels=true&preview=false"

        val body = """
                    {
                        "siteId" : ${siteDomainItem.externalDomainItemId}
                    }
                    """.trimIndent()
        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.sending_channel_assignments))
        try {
            val response = executePostRequest(url, body)

            if (response.response != null) {
                // The old RTU must be read before refreshRTUAfterInstall, because that refresh
                // deletes the site's existing relationships and the old RTU could then no longer
                // be found.
                val existingRTUDomainItem = getExistingRTUDomainItemFromSite(siteDomainItem)
                refreshRTUAfterInstall(siteDomainItem, rtuDomainItemId, existingRTUDomainItem)
                progressDelegate.onSuccessResponse(SuccessResponse().apply {
                    this.rtuDomainItemId = rtuDomainItemId
                    // The site's name value must be a String; a missing or different value throws
                    // at this cast.
                    siteName = siteDomainItem["name"] as String
                    this.existingRTUDomainItemId = existingRTUDomainItem?.externalDomainItemId
                })
            } else {
                progressDelegate.onFailureResponse(ErrorResponse().apply {
                    errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                    errorMessage = Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                    showRetry = true
                })
            }
        } catch (e: WebServiceException) {
            progressDelegate.onFailureResponse(ErrorResponse().apply {
                errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                errorMessage = Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                showRetry = true
            })
        }

    }


    /**
     * Treats the child of the first relationship whose parent is the site as the installed RTU.
     * When there are several such relationships, the query's row order decides which one is used.
     */
    private fun getExistingRTUDomainItemFromSite(siteDomainItem: DomainItem): DomainItem? {
        val oldDomainItemRelationShips = DomainItemRelationship.TABLE.query(
            "parentDomainItem = ?",
            arrayOf(siteDomainItem.id.toString())
        )
        return if (oldDomainItemRelationShips.isNullOrEmpty()) null
        else DomainItem.findById(oldDomainItemRelationShips[0].childDomainItem)
    }
    override suspend fun postSelectedChannelAssignments(rtuDomainItemId:String, siteDomainItem: DomainItem, selectedChannelAssignments: Map<Int, Int>?, progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>) {
        val baseUrl = baseUrl
        val recorderId = rtuDomainItemId
        val url =
            baseUrl + "/api/recorders/" + recorderId.toURLEncoded() + "/assignments?autoAssignChannels=false&preview=false"

        val body = StringBuilder()
        // The body is built by hand. For {31=2, 32=-1} with site external id 5, the sentinel entry
        // is dropped and the body is {"siteId":5,"channelAssignments":[{"chnlId":31,
        // "measId":2}]}. A null map, or one holding only sentinel entries, gives an empty array.
        body.append("""{"siteId":${siteDomainItem.externalDomainItemId},"channelAssignments":[""")
        val iniitialLen = body.length
        selectedChannelAssignments?.entries?.forEach { (chnlId, measId) ->
            if (measId != dummyMeasurementId) { // don't send if channel wasn't chosen
                body.append("""{"chnlId":$chnlId, "measId":$measId},""")
            }
        }
        // Strip the comma off the list if there were entries added
        if (body.length > iniitialLen) body.replace(body.length-1, body.length, "");
        body.append("]}")

        // Logs the exact body that is about to be posted.
        LogUtils.i(body.toString())

        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.sending_channel_assignments))
        try {
            val response = executePostRequest(url, body.toString())

            if (response.response != null) {
                // Read before the refresh for the same reason as in postAutoChannelAssignments:
                // the refresh deletes the site's relationships.
                val existingRTUDomainItem = getExistingRTUDomainItemFromSite(siteDomainItem)
                refreshRTUAfterInstall(siteDomainItem, rtuDomainItemId, existingRTUDomainItem)
                progressDelegate.onSuccessResponse(SuccessResponse().apply {
                    this.rtuDomainItemId = rtuDomainItemId
                    siteName = siteDomainItem["name"] as String
                    this.existingRTUDomainItemId = existingRTUDomainItem?.externalDomainItemId
                })
            } else {
                progressDelegate.onFailureResponse(ErrorResponse().apply {
                    errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                    errorMessage = Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                    showRetry = true
                })
            }
        } catch (e: WebServiceException) {
            progressDelegate.onFailureResponse(ErrorResponse().apply {
                errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                errorMessage = Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                showRetry = true
            })
        }
    }


    /**
     * PUTs to the source recorder's config endpoint with targetRecorderId as otherRecId, unquoted.
     * copyOldRTUConfig sends otherRecId as a quoted string.
     */
    override suspend fun copyRecorderConfig(sourceRecorderId: String, targetRecorderId: String): Answer<String> {

        val body = """
                        {
                            "otherRecId" : $targetRecorderId
                        }
                        """.trimIndent()
        return put("/api/recorders/${sourceRecorderId.toURLEncoded()}/config", body)
    }

    override suspend fun copyOldRTUConfig(rtuDomainItemId:String, otherRecId: String, delegate: ProgressDelegate<SuccessResponse, ErrorResponse>) {
        val baseUrl = baseUrl
        val recorderId = rtuDomainItemId
        // The recorder id is URL-encoded in the path, while otherRecId is inserted as is inside
        // quotes in the body.
        val url = "$baseUrl/api/recorders/${recorderId.toURLEncoded()}/config"
        val body = """
                    {
                        "otherRecId" : "$otherRecId"
                    }
                    """.trimIndent()
        delegate.updateProgressMessage(Platform.getInstance().getString(R.string.sending_copy_config_info))
        try {
            val response = executePutRequest(url, body)

            if (response.response != null) {

                delegate.onSuccessResponse(SuccessResponse().apply {
                    this.rtuDomainItemId = rtuDomainItemId
                })
            }
            else{
                LogUtils.i("Sending Copy RTU config for rtu $rtuDomainItemId failed")
            }
        } catch (e: WebServiceException) {
            delegate.onFailureResponse(ErrorResponse().apply {
                errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                // The error message is a fixed English string rather than a string resource.
                errorMessage = "Sending Copy RTU config failed"
            })
            LogUtils.i("Sending Copy RTU config for rtu $rtuDomainItemId failed")
        }
    }

    override suspend fun assignRTUToSite(
        selectedSiteDomainItemListItem: DomainItemListItem,
        rtuDomainItemId: String,
        assignRTUToSiteUrl: String,
        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ) {
        delegate.updateProgressMessage(
            Platform.getInstance().getString(R.string.assign_rtu_site_progress)
        )

        // The private overload posts the assignment and, on a non-null response, refreshes the
        // local RTU and site before it returns true.
        val isSuccess = assignRTUToSite(
            selectedSiteDomainItemListItem.domainItem,
            rtuDomainItemId, assignRTUToSiteUrl
        )

        if (isSuccess) {
            val response = SuccessResponse().also {
                it.siteName = selectedSiteDomainItemListItem.domainItem["name"] as String
                it.rtuDomainItemId = rtuDomainItemId
                // The RTU's updated geometry is taken from the selected site's domain item.
                it.updatedRtuGeometry = selectedSiteDomainItemListItem.domainItem.geometry
            }
            delegate.onSuccessResponse(response)
        } else {
            val response = ErrorResponse().also {
                it.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                it.errorMessage =
                    Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                it.showRetry = true
            }
            delegate.onFailureResponse(response)
        }
    }

    /**
     * Re-reads the RTU with its sites, active assignments and batteries and converts it through
     * TelogRTUPullTask. It then returns any old RTU to the available state, deletes the site's
     * relationships, saves the first site and first RTU, and inserts the new relationships. Any
     * exception, including an empty converted list at index 0, leads to updateDB, which relates
     * site and RTU locally instead.
     */
    private suspend fun refreshRTUAfterInstall(
        siteDomainItem: DomainItem,
        rtuDomainItemId: String,
        oldRtuDomainItem: DomainItem?
    ) {
        LogUtils.i("Refreshing RTU with id $rtuDomainItemId after install")
        val rtuRecorderSitesUrl = "$baseUrl/api/recorders/${rtuDomainItemId.toURLEncoded()}" +
                "?include=sites,activerecorderassignments,batteries"

        val headers = mapOf(
            "Accept" to "application/json;format=include"
        )
        try {
            val headerBuilder = Headers.of(headers)

            val response = executeGetRequest(
                rtuRecorderSitesUrl, headerBuilder
            )

            val type = object :
                TypeToken<TelogIncludeResponse.TelogSingleIncludeRecorderResponse>() {}.type
            val rtuIncludeResponse =
                gson.fromJson<TelogIncludeResponse.TelogSingleIncludeRecorderResponse>(
                    response.responseBody,
                    type
                )
            val siteDomainItemsToBeUpdated = mutableListOf<DomainItem>()
            val domainItemRelationshipList = mutableListOf<DomainItemRelationship>()

            // The two empty lists are filled by this call and read afterwards, so they must be
            // created before it.
            val rtuList = TelogRTUPullTask.convertRTUsToDomainItems(
                State.getInstance().currentUserId,
                rtuIncludeResponse,
                siteDomainItemsToBeUpdated,
                domainItemRelationshipList
            )
            if (oldRtuDomainItem != null) {
                postUninstallOrReplaceRTUFromSite(oldRtuDomainItem, mutableListOf())
            }
            // Deleting before the bulk insert leaves the site related only to the relationships
            // produced by the conversion.
            WorkData.deleteTelogRTUDomainItemRelationship(siteDomainItem.id)
            DomainItem.updateTelogDomainItems(listOf(siteDomainItemsToBeUpdated[0], rtuList[0]))
            if (domainItemRelationshipList.isNotEmpty()) {
                DomainItemRelationship.TABLE.bulkInsert(false, domainItemRelationshipList)
            }
        } catch (e: Exception) {
            LogUtils.i("Unable to refresh RTU/site after install. So refreshing it locally .... ${e.message}")
            updateDB(rtuDomainItemId, siteDomainItem, oldRtuDomainItem)
        }
    }

    /**
     * recorderId is inserted unquoted into the body, and the relative path goes to the inherited
     * post.
     */
    override suspend fun assignRecorder(siteId: String, recorderId: String): Answer<String> {
        val url = "/api/sites/$siteId/recorderAssignments"
        val body = """
                        {
                            "recId" : $recorderId
                        }
                        """.trimIndent()
        return post(url, body)
    }

    private suspend fun assignRTUToSite(
        siteDomainItem: DomainItem,
        rtuDomainItemId: String,
        url: String
    ): Boolean {
        val recorderId = rtuDomainItemId
        // Here recId is sent as a quoted string.
        val body = """ { "recId" : "$recorderId" } """.trimIndent()

        try {
            val response = executePostRequest(url, body)

            // true is returned only after refreshRTUAfterInstall has finished. A null response or
            // a WebServiceException returns false and skips the refresh.
            return if (response.response != null) {
                LogUtils.i(
                    "RTU $rtuDomainItemId assigned To site ${siteDomainItem.externalDomainItemId}" +
                            " successfully"
                )
                refreshRTUAfterInstall(siteDomainItem, rtuDomainItemId, null)
                true

            } else {
                false
            }
        } catch (e: WebServiceException) {
            return false
        }
    }

    /**
     * A DELETE on the recorder's assignments through the inherited delete, returning its Answer.
     */
    override suspend fun unassignRecorder(recorderId: String): Answer<String> {
        val url = "/api/recorders/${recorderId.toURLEncoded()}/assignments"
        return delete(url)
    }

    /**
     * After the DELETE succeeds, the local RTU is found by external id and the RTU work order
     * type. The first item returned by findChildren is treated as its site, and
     * postUninstallRTUFromSite marks that site out of service, removes the RTU's relationships and
     * returns the RTU to the available state. Error text prefers the exception's UI message and
     * falls back to resource strings.
     */
    @Suppress("SwallowedException", "TooGenericExceptionCaught")
    override suspend fun uninstallRTUFromSite(
        rtuDomainItemId: String,
        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ) {
        delegate.updateProgressMessage(
            Platform.getInstance().getString(
                R.string.rtu_uninstalling,
                rtuDomainItemId
            )
        )

        val recorderId = rtuDomainItemId
        val url = "$baseUrl/api/recorders/${recorderId.toURLEncoded()}/assignments"
        try {
            val response = executeDeleteRequest(url)
            if (response.response != null) {
                LogUtils.i("RTU $rtuDomainItemId uninstalled from site successfully")
                val rtuDomainItem = DomainItem.findByRelatedIdAndType(
                    rtuDomainItemId, rtuWorkOrderTypeId!!
                )
                val siteDomainItem = DomainItem.findChildren(rtuDomainItem.id)?.firstOrNull()
                postUninstallRTUFromSite(rtuDomainItem, siteDomainItem)

                SuccessResponse().also {
                    it.rtuDomainItemId = rtuDomainItemId
                    // With no site found, siteName is null in the success response.
                    it.siteName = siteDomainItem?.get("name") as String?
                    delegate.onSuccessResponse(it)
                }
            } else {
                LogUtils.i("RTU $rtuDomainItemId uninstalling from site failed")
            }
        } catch (e: WebServiceException) {
            LogUtils.i("RTU $rtuDomainItemId uninstalling from site failed")
            val errorResponse = ErrorResponse().also {
                it.errorTitle = e.uiMessage?.title
                    ?: Platform.getInstance().getString(R.string.er_generic_title)
                it.errorMessage = e.uiMessage?.message ?: Platform.getInstance().getString(
                    R.string.er_rtu_uninstall_failed,
                    rtuDomainItemId
                )
                it.showRetry = false
            }
            delegate.onFailureResponse(errorResponse)
        }
    }

    /**
     * Returns the inherited put's Answer directly. setPendingRecorderEnableDormantMode, whose name
     * differs by one letter, maps the result to SUCCESS or FAILURE itself.
     */
    override suspend fun setPendingRecordersEnableDormantMode(pendingRecorderId: String,
                                                              enableDormantMode: Boolean): Answer<String>
    {
        val updateDormantModeBody = """
                        {
                            "enableDormantMode" : $enableDormantMode
                        }
                        """.trimIndent()
        return put("/api/pendingrecorders/$pendingRecorderId", updateDormantModeBody)
    }

    /**
     * Same body as the pending variant, but addressed to a recorder, with the id URL-encoded.
     */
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

    /**
     * On a non-null response, the local RTU's enableDormantMode flag and statusWithMode are
     * updated before the delegate is told of success.
     */
    override suspend fun enableDormantMode(rtuDomainItemId: String,
                                           delegate: ProgressDelegate<SuccessResponse, ErrorResponse>,
                                           enableDormantMode: Boolean)
    {
        delegate.updateProgressMessage(Platform.getInstance().getString(R.string.rtu_enabling_dormant_mode))

        val url = baseUrl + "/api/recorders/" + rtuDomainItemId.toURLEncoded()

        val enableDormantModeBody =
                """
                        {
                            "enableDormantMode" : $enableDormantMode
                        }
                        """.trimIndent()

        try {
            val enableDormantModeAnswer = executePutRequest(url, enableDormantModeBody)
            if(enableDormantModeAnswer.response != null) {

                LogUtils.i("Enabled dormant mode for RTU $rtuDomainItemId was successfull")

                // This needs rtuWorkOrderTypeId and an RTU whose isDormant value is a Boolean,
                // since postEnableDormantMode unwraps and casts both.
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

            counterError.showRetry = false
            delegate.onFailureResponse(counterError)
        }
    }

    override suspend fun getSiteByName(name: String): Answer<String>
    {
       // Passes the URL-encoded name as a query on a relative path to the inherited get.
       return get("/api/sites?name=${name.toURLEncoded()}")
    }

    /**
     * Runs in order: check that the name is unused, POST the site values as JSON, save the
     * returned site locally under the current module's subTenant, then assign the RTU through the
     * new site's recorderAssignments URL. An existing name stops before any POST. No step here
     * deletes a site that was created before a later step failed.
     */
    override suspend fun createSite(siteValuesMap: Map<String, Any>,
                                    rtuDomainItem: DomainItem,
                                    progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>):Unit
    {
        // siteValuesMap must hold a String under "name"; a missing value throws at this cast.
        val siteName = siteValuesMap["name"] as String
        // siteExists returns false on a request failure, so in that case creation goes ahead.
        val siteExists = siteExists(progressDelegate,siteName)
        if (siteExists)
        {
            onFailureResponse(progressDelegate,
                              errorMessage = Platform.getInstance().getString(R.string.er_site_validation_failed),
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

                if (createSiteAnswer.responseBody == null)
                {
                    return
                }
                val resultSiteObject: TelogSite =
                        gson.fromJson(createSiteAnswer.responseBody!!, object : TypeToken<TelogSite>() {}.type)
                                ?: return

                LogUtils.i("Created Site successfully site ID ${resultSiteObject.id}")

                val module = Module.get(State.getInstance().currentModuleId)

                // Conversion and insert failures both return null, which is reported as a created
                // site whose RTU assignment failed.
                val siteDomainItem = saveSite(resultSiteObject, module.subTenant)
                if (siteDomainItem == null)
                {
                    onFailureResponse(progressDelegate,
                                      errorMessage = Platform.getInstance()
                                              .getString(R.string.er_site_created_assign_rtu_failed),
                                      showRetry = false)
                    return
                }
                val assignRTUToSiteUrl = "$baseUrl/api/sites/${resultSiteObject.id}/recorderAssignments"
                progressDelegate.updateProgressMessage(
                        Platform.getInstance().getString(R.string.assign_rtu_site_progress))
                val externalRTUStringId = rtuDomainItem.externalDomainItemId
                // Uses the private overload, so a successful assignment also refreshes the local
                // RTU and site.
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
                    counterError.showRetry = true
                    progressDelegate.onFailureResponse(counterError)
                }
            } catch (e: WebServiceException)
            {
                 val message =  e.uiMessage.message ?:Platform.getInstance()
                        .getString(R.string.er_site_creation_failed)
                onFailureResponse(progressDelegate,errorMessage =  message, showRetry = true)
            }
        }
    }

    override suspend fun getCallStatus(recorderId: String): Answer<CallStatus>
    {
        // Returns the inherited get's Answer typed as CallStatus.
        return get("/api/recorders/${recorderId.toURLEncoded()}/callstatus")
    }

    /**
     * Returns the callstatus updateTime as a DateTime. The Answer holds null when there is no body
     * or no updateTime.
     */
    override suspend fun getCallStatusUpdateTime(recorderId: String): Answer<DateTime?>
    {
        var updateTime: DateTime? = null
        return try
        {
            val url = baseUrl + "/api/recorders/" + recorderId.toURLEncoded() + "/callstatus"

            val answer = executeGetRequest(url)
            if (answer.responseBody != null)
            {
                val callStatus: CallStatus? = gson.fromJson(answer.responseBody!!, object : TypeToken<CallStatus>() {}.type)

                updateTime = if (callStatus?.updateTime == null) null else DateTime(callStatus.updateTime)
            }
            Answer(updateTime)
        } catch (e: WebServiceException)
        {
            // A 404 yields the current time instead of an error. Any other WebServiceException
            // yields an Answer built from the response code.
            if (e.errorStatus == WebServiceException.ErrorStatus.NOT_FOUND)
            {
                LogUtils.e("HTTP ERROR: GET_CALL_STATUS_UPDATE_TIME (404 not found...)")
                Answer(DateTime())
            }
            else
            {
                LogUtils.e("HTTP ERROR: GET_CALL_STATUS_UPDATE_TIME: (error code = ${e.errorStatus})")
                Answer(e.getResponseCode())
            }
        }
    }

    override suspend fun setPendingRecorderEnableDormantMode(
        pendingRecorderId: String,
        enableDormantMode: Boolean
    ): Answer<String> {
        val url = baseUrl + "/api/pendingrecorders/" + pendingRecorderId
        val enableDormantModeBody = """
                        {
                            "enableDormantMode" : $enableDormantMode
                        }
                        """.trimIndent()

        try {
            val response = executePutRequest(url, enableDormantModeBody)
            // A null response maps to the error code 1 with FAILURE. An exception maps to its own
            // response code.
            return if (response.response != null) {
                Answer("SUCCESS")
            } else {
                Answer(1, "FAILURE")
            }
        } catch (e: WebServiceException) {
            LogUtils.e("HTTP ERROR: PENDING_RECORDER_ENABLE_DORMANT_MODE")
            return Answer(e.responseCode, "FAILURE")
        }
    }

    override suspend fun getCallStatusTamper(
        scope: CoroutineScope,
        rtuId: String,
        previousUpdateTime: DateTime?,
        tamperStatus: TamperStatus
    ): Answer<String> {
        // The poll runs on Dispatchers.IO. The scope passed in is only checked for cancellation
        // and does not host the work.
        return withContext(Dispatchers.IO) {
            pollCallStatusTamper(
                scope = scope,
                rtuId = rtuId,
                previousUpdateTime = previousUpdateTime,
                tamperStatus = tamperStatus
            )
        }
    }

    /**
     * Polls callstatus at a fixed interval with no attempt limit. A poll counts only when
     * updateTime is present and, if previousUpdateTime was given, differs from it; until then, and
     * on a 404, it waits and retries. The first counting poll calls onTamperStarted once, and each
     * non-blank message is forwarded. Status 0 keeps polling, 1 returns SUCCESS, and any other
     * status returns FAILURE.
     */
    private suspend fun pollCallStatusTamper(
        scope: CoroutineScope,
        rtuId: String,
        previousUpdateTime: DateTime?,
        tamperStatus: TamperStatus
    ): Answer<String> {

        var tamperStarted = false
        // Fixed at 2000 ms; nothing in the loop changes it.
        var delayMs = 2000L

        val url = baseUrl + "/api/recorders/" + rtuId.toURLEncoded() + "/callstatus"

        while (true) {

            // Cancellation is checked only at the top of each pass, so a request already in flight
            // finishes first.
            if (!scope.isActive) {
                LogUtils.i("GET_CALL_STATUS_TAMPER HAS BEEN CANCELLED")
                return Answer(1, "CANCELLED")
            }

            try {
                val restResponse = executeGetRequestWithNoContextChange(url)
                LogUtils.i("GET_CALL_STATUS_TAMPER: RecorderID: $rtuId")
                if (restResponse.responseBody == null) {
                    return Answer(1, "FAILURE")
                }

                val type = object : TypeToken<CallStatus>() {}.type
                val callStatusResponse: CallStatus = gson.fromJson(restResponse.responseBody, type)
                // For example, with previousUpdateTime T a reported T means wait and poll again,
                // while a later time proceeds. With no previousUpdateTime, any non-null time
                // proceeds.
                val updateTime = if (callStatusResponse.updateTime == null) {
                    LogUtils.i("callStatusResponse.updateTime == null")
                    null
                } else {
                    LogUtils.i("callStatusResponse.updateTime = ${DateTime(callStatusResponse.updateTime)}")
                    DateTime(callStatusResponse.updateTime)
                }

                // Keep polling until an update time newer than previousUpdateTime is reported
                if (updateTime == null || (previousUpdateTime != null && updateTime.isEqual(previousUpdateTime))) {
                    LogUtils.i("previousUpdateTime = $previousUpdateTime, updateTime = $updateTime")
                    LogUtils.i("Continue polling for recorder id: $rtuId...")
                    delay(delayMs)
                    continue
                }

                // The flag ensures onTamperStarted fires once, even when status 0 loops back
                // through here several times.
                if (!tamperStarted) {
                    tamperStatus.onTamperStarted()
                    tamperStarted = true
                }
                val message = callStatusResponse.message
                if (!message.isNullOrBlank()) {
                    tamperStatus.updateTamperStatus(message)
                }
                // The when is the return value, except that the status 0 branch continues the loop
                // instead of returning.
                return when (callStatusResponse.status) {
                    0 -> {
                        LogUtils.i("GET_CALL_STATUS_TAMPER IN PROGRESS")
                        LogUtils.i(callStatusResponse.message ?: "NO MESSAGE")
                        delay(delayMs)
                        continue
                    }

                    1 -> {
                        LogUtils.i("GET_CALL_STATUS_TAMPER HAS COMPLETED")
                        Answer("SUCCESS")
                    }

                    3 -> {
                        LogUtils.i("GET_CALL_STATUS_TAMPER HAS FAILED (NO CALLS)")
                        Answer(1, "FAILURE")
                    }

                    else -> {
                        LogUtils.i("GET_CALL_STATUS_TAMPER HAS FAILED")
                        Answer(1, "FAILURE")
                    }
                }
            } catch (e: WebServiceException) {
                if (e.errorStatus == WebServiceException.ErrorStatus.NOT_FOUND) {
                    LogUtils.i("Continue polling for recorder id: $rtuId... (404 not found)")
                    delay(delayMs)
                    continue
                } else {
                    LogUtils.e("HTTP ERROR: GET_CALL_STATUS_TAMPER (errorCode ${e.errorStatus})")
                    return Answer(e.responseCode, "FAILURE")
                }
            }
        }
    }


    /**
     * Reads channelAssignments from a generic Gson map, where JSON numbers arrive as Double, hence
     * the Number casts. For example, [{"chnlId":31,"measId":2}] gives 31 -> 2. Returns null when
     * there is no body, no parsed map, no channelAssignments list, or a WebServiceException. An
     * empty list gives an empty map.
     */
    private suspend fun getRTUChannelAssignmentsForAutoMatch(
        url: String,
        siteId: String?
    ): Map<Int, Int>? {

        try {
            val restResponse = executePostRequest(url, "{siteId:$siteId}")

            val responseBody = restResponse.responseBody ?: return null

            val jsonMap: Map<String, Any?>? = gson.fromJson(
                responseBody,
                object : TypeToken<Map<String, Any>>() {}.type
            )

            if (jsonMap != null) {
                val assignmentsMap = HashMap<Int, Int>()
                // Gson represents JSON arrays inside an untyped map as ArrayList, so the cast
                // matches a well-formed response.
                val list: List<*>? = jsonMap["channelAssignments"] as ArrayList<*>?

                list?.forEach {
                    val assignment = it as Map<*, *>
                    val chnlId: Int = (assignment["chnlId"] as Number).toInt()
                    val measId: Int = (assignment["measId"] as Number).toInt()
                    assignmentsMap[chnlId] = measId
                }

                return if (list != null) assignmentsMap else null
            }
            return null

        } catch (e: WebServiceException) {
            return null
        }
    }

    override suspend fun getSensorChannelsWithMeasurements(recorderId: String, sensorIndex: Long): Answer<String> {
        // Returns the inherited get's Answer for one sensor's channels, including their
        // measurements.
        return get<String>("/api/recorders/${recorderId.toURLEncoded()}/sensors/$sensorIndex/channels?include=measurements")
    }

    /**
     * Lists the recorder's sensors and, for each enabled one, adds its channel-to-measurement
     * entries to the shared map through getSmartChannelMeasurements. A null sensorIndex is
     * replaced by 0. One failing sensor makes the whole result null and discards entries already
     * gathered.
     */
    private suspend fun getRTUSmartChannelAssignmentsWithInclude(recorderId: String): HashMap<Int, Int>? {
        val channelAssignmentsMap = HashMap<Int, Int>()
        val url = baseUrl+"/api/recorders/"+recorderId.toURLEncoded()+"/sensors"

        try {
            val response = executeGetRequest(url)
            response.responseBody?.let {
                val sensorType = object : TypeToken<ArrayList<Sensor>>() {}.type
                val sensors = gson.fromJson<ArrayList<Sensor>>(it, sensorType)
                sensors?.let { sensorList ->
                    sensorList.forEach {
                        if (it.enabled) {
                            val status = getSmartChannelMeasurements(recorderId, it.sensorIndex ?: 0L, channelAssignmentsMap)
                            if(status is ErrorResponse){
                                return null
                            }
                        }
                    }
                }
            }
        } catch (e: WebServiceException) {
            // The only request inside this try comes before any entry is added, so the map
            // returned here is empty.
            return channelAssignmentsMap
        }
        return channelAssignmentsMap
    }

    /**
     * Returns an ErrorResponse on failure, and otherwise the Unit or null left by the let chain;
     * callers test only for ErrorResponse. Results go into channelAssignmentsMap, which belongs to
     * the caller and is shared across sensors.
     */
    private suspend fun getSmartChannelMeasurements(recorderId: String, sensorIndex: Long, channelAssignmentsMap:HashMap<Int,Int>): Any? {

        return withContext(Dispatchers.IO){
            // Define the base URL
            val baseUrlMeasurements =
                baseUrl + "/api/recorders/" + recorderId.toURLEncoded() + "/sensors/" + sensorIndex + "/channels?include=measurements"

            val headersMap = mapOf("Accept" to "application/json;format=include")

            val request = Request.Builder()
                .url(baseUrlMeasurements)
                .get()
                .headers(Headers.of(headersMap)) // Set the Accept header
                .build()
            val response = client.newCall(request).execute()

            // The body of this direct call is read and discarded
            response.body()?.string()

            try {
                // This second request is the one whose body is parsed. Its WebServiceException is
                // mapped to an ErrorResponse.
                val response = executeGetRequest(baseUrlMeasurements, Headers.of(headersMap))
                val body = response.responseBody ?: return@withContext ErrorResponse()
                val itemType = object : TypeToken<SmartMeasurementsResponse>() {}.type
                val dataItems = gson.fromJson<SmartMeasurementsResponse>(body, itemType)

                dataItems?.let { dataItem ->
                    dataItem.data?.let { list ->
                        list.forEach() { result ->
                            val enabled = result["enabled"] as Boolean
                            if (enabled) {
                                dataItem.linked?.measurements?.relations?.let { map ->
                                    for ((key, value) in map) {
                                        // For each relation whose key's first '|' segment parses
                                        // to this channel's channelIndex, the first related id is
                                        // parsed as an Int and stored. For example, key "3|5" ->
                                        // ["12"] with channelIndex 3 gives 3 -> 12.
                                        val chnlId = key.split("|")[0]
                                        val channelIndex=(result["channelIndex"] as Number).toInt()
                                        val matchingKey = chnlId.toIntOrNull()?.takeIf {
                                            channelIndex == it
                                        }

                                        matchingKey?.let { chnIndex ->
                                            val unitType=(value[0]as String).toInt()
                                            channelAssignmentsMap[chnlId.toInt()]=unitType
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: WebServiceException) {
                return@withContext ErrorResponse()
            }


        }
    }

    /**
     * Returns the enabled channels with id below 10000 from the channels endpoint. A body that
     * parses to null, or a failed request, returns an ErrorResponse; a null body returns an empty
     * list.
     */
    private suspend fun getChannelConfig(rtuDomainItemId: String): Any {
        val channelConfigList = ArrayList<RTUChannel>()
        val url = baseUrl+"/api/recorders/"+rtuDomainItemId.toURLEncoded()+"/channels"

        try {
            val response = executeGetRequest(url)
            response.responseBody?.let {
                val channelType = object : TypeToken<ArrayList<RTUChannel>>() {}.type
                val channels = gson.fromJson<ArrayList<RTUChannel>>(it, channelType)
                channels?.let {
                    channelConfigList.addAll(it.filter { channel -> channel.enabled && channel.id!! < 10000 } as Collection<RTUChannel>)
                } ?: return ErrorResponse().apply {
                    errorTitle = Platform.getInstance().getString(R.string.er_bad_response_title)
                    errorMessage = Platform.getInstance().getString(R.string.er_bad_response_general)
                }
            }
        } catch (e: WebServiceException) {
            LogUtils.i("Retrieving RTU channels failed for RTU $rtuDomainItemId with response code ${e.responseCode}", e)
            return ErrorResponse().apply {
                errorMessage = e.uiMessage?.message
                errorTitle = e.uiMessage?.title
            }
        }
        return channelConfigList
    }

    /**
     * Returns list of telog RTU channels valid for recorder domain item ID
     * arg: String rtuDomainItemId
     * return: ArrayList<RTUChannel>, or ErrorResponse on failure
     */
    private suspend fun getRTUChannels(rtuDomainItemId: String): Any {
        // Channel ids must be non-null, since the filter below unwraps them.
        val rtuChannelList = ArrayList<RTUChannel>()
        var recorderId = rtuDomainItemId
        var response : HttpResponseModel

        val sb = StringBuilder()
        sb.append(baseUrl)
        sb.append("/api/recorders/")
        sb.append(recorderId.toURLEncoded())
        sb.append("/channels")

        try {
            response = executeGetRequest(sb.toString())

            val responseBody = response.responseBody
            // A null body is not an error here and yields an empty list.
            if (responseBody != null) {
                val responseType = object : TypeToken<ArrayList<RTUChannel>>() {}.type
                val rtuChannels = gson.fromJson<ArrayList<RTUChannel>>(responseBody, responseType)

                if (rtuChannels != null) {
                    val enabledRTUChannels = rtuChannels.filter { it.enabled && it.id!! < 10000 }
                    rtuChannelList.addAll(enabledRTUChannels)
                } else {
                    return ErrorResponse().apply {
                        errorTitle = Platform.getInstance().getString(R.string.er_bad_response_title)
                        errorMessage = Platform.getInstance().getString(R.string.er_bad_response_general)
                    }
                }
            }
        } catch (e: WebServiceException) {
            LogUtils.i("Retrieving RTU channels failed for RTU " + rtuDomainItemId + " with " + "response code " + e.responseCode)
            return ErrorResponse().apply {
                errorMessage = e.uiMessage?.message
                errorTitle = e.uiMessage?.title
            }
        }

        return rtuChannelList
    }

    /**
     * Returns list of telog smart channels valid for recorder domain item ID
     * arg: String rtuDomainItemId
     * return: ArrayList<RTUChannel>, or ErrorResponse on failure
     */
    private suspend fun getRTUSmartChannel(rtuDomainItemId: String): Any {
        // Concatenates the channel lists of all enabled sensors in the order the server lists the
        // sensors. The first sensor whose channel lookup fails returns that ErrorResponse,
        // dropping channels already gathered.
        var recorderId = rtuDomainItemId
        var rtuChannelList = ArrayList<RTUChannel>()
        var sensorChannelsList : ArrayList<RTUChannel>
        val sb = StringBuilder()
        sb.append(baseUrl)
        sb.append("/api/recorders/")
        sb.append(recorderId.toURLEncoded())
        sb.append("/sensors")
        try {
            val response = executeGetRequest(sb.toString())
            val responseBody = response.responseBody
            val responseType = object : TypeToken<ArrayList<Sensor>>() {}.type
            // Gson returns null for a null body, so a missing body is reported below as a bad
            // response, unlike in getRTUChannels.
            val sensorList = gson.fromJson<ArrayList<Sensor>>(responseBody, responseType)

            if (sensorList != null) {
                for (sensor in sensorList) {
                    if (!sensor.enabled) continue

                    val sensorChannelResponse = getSensorChannels(recorderId, sensor?.sensorIndex ?: 0L)

                    when(sensorChannelResponse){
                        is ErrorResponse -> return sensorChannelResponse
                        else -> {
                            sensorChannelsList = sensorChannelResponse as ArrayList<RTUChannel>

                            rtuChannelList.addAll(sensorChannelsList)
                        }
                    }

                }
            } else {
                return ErrorResponse().apply {
                    errorTitle = Platform.getInstance().getString(R.string.er_bad_response_title)
                    errorMessage = Platform.getInstance().getString(R.string.er_bad_response_general)
                }
            }

        } catch (e: WebServiceException) {
            LogUtils.i("Retrieving RTU smart channels failed for RTU " + rtuDomainItemId + " with " + "response code " + e.responseCode)
            return ErrorResponse().apply {
                errorMessage = e.uiMessage?.message
                errorTitle = e.uiMessage?.title
            }
        }
        return rtuChannelList
    }

    /**
     * Maps each enabled raw channel object to an RTUChannel, taking channelIndex as id,
     * channelName as description and chnlType as type. A null body yields an empty list. A body
     * that parses to null, or a WebServiceException, yields an ErrorResponse.
     */
    private suspend fun getSensorChannels(recorderId: String, sensorIndex: Long) : Any =
        withContext(Dispatchers.IO) {
            var response : HttpResponseModel
            val sb = StringBuilder()
            sb.append(baseUrl)
            sb.append("/api/recorders/")
            sb.append(recorderId.toURLEncoded())
            sb.append("/sensors/")
            sb.append(sensorIndex)
            sb.append("/channels")

            try {
                response = executeGetRequest(sb.toString())

                val responseBody = response.responseBody ?: return@withContext ArrayList<RTUChannel>()

                val responseType = object : TypeToken<List<Map<String, Any>>>() {}.type
                val sensorChannels = gson.fromJson<List<Map<String, Any>>>(responseBody, responseType)
                    ?: return@withContext ErrorResponse().apply {
                        errorTitle = Platform.getInstance().getString(R.string.er_bad_response_title)
                        errorMessage = Platform.getInstance().getString(R.string.er_bad_response_general)
                    }

                val rtuChannelList = ArrayList<RTUChannel>()
                for (sc in sensorChannels) {

                    if (!(sc["enabled"] as Boolean)) continue

                    val rtuChannel = RTUChannel()
                    try {
                        // Numbers arrive from Gson as Double, hence Number.toInt. An entry missing
                        // any of these fields, or holding the wrong type, is skipped by the catch.
                        rtuChannel.id = (sc["channelIndex"] as Number).toInt()
                        rtuChannel.enabled = true
                        rtuChannel.description = sc["channelName"] as String
                        rtuChannel.type = (sc["chnlType"] as Number).toInt()
                    } catch (ex: Exception) {
                        continue
                    }
                    rtuChannelList.add(rtuChannel)
                }
                return@withContext rtuChannelList
            } catch (e: WebServiceException) {
                return@withContext ErrorResponse().apply {
                    errorMessage = e.uiMessage?.message
                    errorTitle = e.uiMessage?.title
                }
            }
        }

    /**
     * Local fallback used when the post-install refresh fails. It relates site and RTU, sets the
     * site to the in-service status, returns any old RTU to the available state, replaces the
     * site's relationships and saves both items.
     */
    private fun updateDB(rtuDomainItemId: String, siteDomainItem: DomainItem, oldRtuDomainItem: DomainItem?) {
        val relationshipItems = ArrayList<DomainItemRelationship>()
        LogUtils.i("assigning rtu to site $rtuDomainItemId , ${siteDomainItem.id}")
        // The RTU is looked up by its external id and the RTU work order type, so
        // rtuWorkOrderTypeId must have been resolved in init.
        val rtuDomainItem = DomainItem.findByRelatedIdAndType(rtuDomainItemId, rtuWorkOrderTypeId!!)

        TelogRTUPullTask.relateSiteAndRTU(siteDomainItem, rtuDomainItem, relationshipItems)
        siteDomainItem["status"] = TelogRTUPullTask.Site_Status_InService

        // An old RTU, if given, is removed from the site
        oldRtuDomainItem?.let { oldRtu ->
            postUninstallOrReplaceRTUFromSite(oldRtu, ArrayList())
        }
        // remove existing relationships of the site
        WorkData.deleteTelogRTUDomainItemRelationship(siteDomainItem.id)

        // call final database updates
        DomainItemRelationship.TABLE.bulkInsert(false, relationshipItems)
        // Both items are written in one call after the relationships have been inserted.
        DomainItem.updateTelogDomainItems(listOf(siteDomainItem, rtuDomainItem))
    }

    /**
     * The site, when present, is set out of service and passed along, so it is saved in the same
     * update call as the RTU.
     */
    private fun postUninstallRTUFromSite(recorderDomainItem: DomainItem, siteDomainItem: DomainItem?) {
        LogUtils.i("Delete assignment of RTU " + recorderDomainItem.id + " to the corresponding site")
        val domainItems = ArrayList<DomainItem>()

        siteDomainItem?.let {
            with(it.values) {
                put("status", TelogRTUPullTask.Site_Status_Out_Of_Service)
            }
            domainItems.add(siteDomainItem)
        }

        // remove existing relationships of the RTU
        WorkData.deleteTelogRTUDomainItemRelationship(recorderDomainItem.id)

        postUninstallOrReplaceRTUFromSite(recorderDomainItem, domainItems)
    }

    /**
     * Appends the RTU to the caller's list and writes the whole list in one updateTelogDomainItems
     * call. isDormant and enableDormantMode must be Booleans in the RTU's values, or the casts
     * throw. A null RTU means nothing in the list is saved.
     */
    private fun postUninstallOrReplaceRTUFromSite(recorderDomainItem: DomainItem?, updateDomainItems: MutableList<DomainItem>) {
        if (recorderDomainItem != null) {
            // Return the RTU to the available state (76) and clear its installation data
            LogUtils.i("Make to Available state of RTU ${recorderDomainItem.id}")
            recorderDomainItem.workOrderStatusId = 76L
            recorderDomainItem.geometry = null
            recorderDomainItem.values["installationTime"] = null
            recorderDomainItem.values["installedBy"] = null
            // statusWithMode is recomputed from the new status id and the current dormant flags,
            // so it matches workOrderStatusId.
            recorderDomainItem.values["statusWithMode"] = TelogRTUPullTask.getRtuStatusWithDormantModeState(
                76L,
                recorderDomainItem["isDormant"] as Boolean,
                recorderDomainItem["enableDormantMode"] as Boolean
            )
            updateDomainItems.add(recorderDomainItem)
            DomainItem.updateTelogDomainItems(updateDomainItems)
        }
    }

    /**
     * Mirrors a successful dormant-mode request locally. statusWithMode is recomputed from the
     * RTU's current status, its isDormant value and the new flag.
     */
    private fun postEnableDormantMode(recorderDomainItemId: String, enableDormantMode: Boolean) {
        LogUtils.i("Update RTU $recorderDomainItemId to enable Dormant Mode ($enableDormantMode) in the local DB after successful network call")
        val recorderDomainItem = DomainItem.findByRelatedIdAndType(recorderDomainItemId, rtuWorkOrderTypeId!!)
        recorderDomainItem.values["enableDormantMode"] = enableDormantMode
        recorderDomainItem.values["statusWithMode"] = TelogRTUPullTask.getRtuStatusWithDormantModeState(
            recorderDomainItem.workOrderStatusId,
            recorderDomainItem.values["isDormant"] as Boolean,
            enableDormantMode
        )
        DomainItem.updateTelogDomainItems(listOf(recorderDomainItem))
    }

    override suspend fun putMaintenanceCall(siteId: String): Answer<String> {
        // Sends the fixed status body to the site's maintenancecall endpoint through the inherited
        // put.
        return put(url = "/api/sites/$siteId/maintenancecall", body = "{\n    \"status\" : 0\n}")
    }

    override suspend fun getMaintenanceCall(siteId: String): Answer<MaintenanceCallStatus> {
        // Returns the inherited get's Answer typed as MaintenanceCallStatus.
        return get<MaintenanceCallStatus>("/api/sites/$siteId/maintenancecall")
    }

    /**
     * Polls the site's maintenance call every 2 seconds on Dispatchers.IO while the passed scope
     * stays active. Statuses 0 to 3 keep polling. Status 4 refreshes the last call of the returned
     * recId and reports success, and any other status reports an error. A missing body or a
     * WebServiceException keeps polling only after a status from 0 to 3 has been read; before that
     * it returns FAILURE.
     */
    override suspend fun getMaintenanceCallStatus(scope: CoroutineScope, siteId: String, maintenanceCallStatusCallback: RtuCallManager.MaintenanceCallStatusCallback): Answer<String> = withContext(Dispatchers.IO) {
        // Default request variables
        val delayTime = 2000L
        val url = "$baseUrl/api/sites/$siteId/maintenancecall"

        // Notify caller that maintenance call has started
        maintenanceCallStatusCallback.onCallStarted(siteId)
        var lastCallStatus: Int? = null

        // Poll until the call status is resolved or the scope is cancelled
        while (scope.isActive) {
            try {
                val response = executeGetRequestWithNoContextChange(url)

                LogUtils.i("GET_MAINTENANCE_CALL_STATUS: SiteID: $siteId")

                // Check response object
                if (response.responseBody == null) {
                    if (lastCallStatus != null && lastCallStatus <= 4) {
                        delay(delayTime)
                        continue
                    }
                    return@withContext Answer(1, "FAILURE")
                }

                // Check maintenance call status
                val responseObject = gson.fromJson<MaintenanceCallStatus>(response.responseBody, object : TypeToken<MaintenanceCallStatus>() {}.type)!!
                // Kept across passes so that later empty or failed responses can tell whether the
                // call has already started.
                lastCallStatus = responseObject.status.toInt()
                when (lastCallStatus) {
                    0 -> { // Queued
                        LogUtils.i("GET_MAINTENANCE_CALL_STATUS QUEUED")
                        LogUtils.i(responseObject.progressLog?.message ?: "NO MESSAGE")
                        delay(delayTime)
                        continue
                    }
                    1, 2, 3 -> { // In progress
                        LogUtils.i("GET_MAINTENANCE_CALL_STATUS IN PROGRESS (${responseObject.status})")
                        LogUtils.i(responseObject.progressLog?.message ?: "NO MESSAGE")
                        delay(delayTime)
                        continue
                    }
                    4 -> { // Completed
                        LogUtils.i("GET_MAINTENANCE_CALL_STATUS HAS COMPLETED")
                        // recId must be present on a completed status; it identifies the RTU whose
                        // last call is refreshed.
                        refreshRtuLastCall(responseObject.recId!!)
                        maintenanceCallStatusCallback.onSuccess(siteId)
                        return@withContext Answer("SUCCESS")
                    }
                    else -> { // Failed
                        LogUtils.i("GET_MAINTENANCE_CALL_STATUS HAS FAILED")
                        maintenanceCallStatusCallback.onError(siteId)
                        return@withContext Answer(1, "FAILURE")
                    }
                }
            } catch (webServiceException: WebServiceException) {
                LogUtils.e("HTTP ERROR: GET_MAINTENANCE_CALL_STATUS (errorCode ${webServiceException.errorStatus})")
                maintenanceCallStatusCallback.onError(siteId)
                if (lastCallStatus != null && lastCallStatus <= 4) {
                    delay(delayTime)
                    continue
                }
                return@withContext Answer(webServiceException.responseCode, "FAILURE")
            }
        }

        // Scope was cancelled
        LogUtils.i("GET_CALL_STATUS_TAMPER HAS BEEN CANCELLED")
        Answer(1, "CANCELLED")
    }

    override suspend fun refreshRtuLastCall(rtuDomainItemId: String) : Answer<String> = withContext(Dispatchers.IO) {
        // Runs the inherited refresh request on Dispatchers.IO and returns its Answer.
        refreshRtuLastCallRequest(rtuDomainItemId)
    }

    /**
     * filter is appended raw after the sort parameter, so it must begin with '&'. For example,
     * "&x=1" gives ...sortBy=-isactive,-activationtime&x=1&include=sites.
     */
    suspend fun getAlarmsPage(
        siteDomainItemId: String,
        page: Int = 0,
        pageSize: Int = 20,
        filter: String = "") : TelogIncludeResponse<List<TelogAlarm>>? {
        val siteId = siteDomainItemId.toURLEncoded()
        val url = "$baseUrl/api/alarms?siteId=$siteId&page=$page&pageSize=$pageSize&sortBy=-isactive,-activationtime$filter&include=sites"
        return getAlarms(url)
    }

    /**
     * Unlike getAlarmsPage, this URL has no paging and no include=sites.
     */
    suspend fun getAlarmsAfterId(
        siteDomainItemId: String,
        afterId: String,
        filter: String = "") : TelogIncludeResponse<List<TelogAlarm>>? {
        val siteId = siteDomainItemId.toURLEncoded()
        val url = "$baseUrl/api/alarms?siteId=$siteId&alarmsAfterId=$afterId&sortBy=-isactive,-activationtime$filter"
        return getAlarms(url)
    }

    /**
     * Catches every Exception, request and parse errors alike, logs it and returns null.
     */
    suspend fun getAlarms(url: String) : TelogIncludeResponse<List<TelogAlarm>>? {
        return try {
            val headers = Headers.of(mapOf("Accept" to "application/json;format=include"))
            val httpResponse = executeGetRequest(
                url = url,
                headers = headers
            )
            gson.fromJson<TelogIncludeResponse<List<TelogAlarm>>>(httpResponse.responseBody, object : TypeToken<TelogIncludeResponse<List<TelogAlarm>>>() {}.type)
        } catch (exception: Exception) {
            LogUtils.e("Exception - ${exception.message}")
            null
        }
    }

    fun toJson(obj: Any) : String? {
        // Uses the shared gson instance, so the output matches what this class sends.
        return gson.toJson(obj)
    }

    /**
     * An empty string counts as valid without parsing. Otherwise every sensor must pass
     * sensorParametersValid, and malformed JSON throws from fromJson.
     */
    fun sensorsValid(sensorsJson: String): Boolean {
        if (sensorsJson.isEmpty()) {
            return true
        }

        val gson: Gson = gson
        val type: Type = object : TypeToken<List<TelogSensor>>() {}.type
        val sensors: List<TelogSensor> = gson.fromJson(sensorsJson, type)

        val invalids = sensors.count { sensor -> !sensor.sensorParametersValid() }
        if (invalids > 0) {
            return false
        }
        return true
    }

    /**
     * A site counts as existing only for a 200 response whose body is longer than two characters.
     * A null or empty name, any other response code, or a request failure all count as not
     * existing, so createSite then goes ahead.
     */
    private suspend fun siteExists(progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>, siteName: String?): Boolean {
        if (siteName.isNullOrEmpty()) {
            return false
        }
        val encodedSiteName = siteName!!.toURLEncoded()
        val url: String = "${baseUrl}/api/sites?name=${encodedSiteName}"
        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.validate_site_name))
        try {
            val result: HttpResponseModel = executeGetRequest(url)
            val responseCode = result.responseCode
            if (responseCode != null && responseCode.toInt() == 200) {
                // A body of only "[]" means no site with this name exists
                val responseBody = result.responseBody
                if (responseBody != null && responseBody.length > 2) {
                    return true
                }
            }
        } catch (e: WebServiceException) {
            return false
        }
        return false
    }

    /**
     * Converts the site through TelogSitePullTask and inserts only the first converted item.
     * Returns null when the conversion gives nothing or the insert reports failure.
     */
    private fun saveSite(site: TelogSite, subTenant: Long?): DomainItem? {
        val sites: List<TelogSite> = listOf(site)
        val newSites: List<DomainItem>? = TelogSitePullTask.convertSitesToDomainItems(State.getInstance().currentUserId, subTenant, sites)
        if (newSites != null && newSites.size > 0) {
            if (WorkData.insertWorkOrder(newSites.get(0))) {
                LogUtils.i("saved site " + site.id)
                return newSites.get(0)
            } else {
                LogUtils.i("Error saving site " + site.id)
            }
        }
        return null
    }

    /**
     * The title defaults to the generic error resource, so callers usually pass only the message
     * and retry flag.
     */
    private fun onFailureResponse(
        progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>,
        errorTitle: String = Platform.getInstance().getString(R.string.er_generic_title),
        errorMessage: String,
        showRetry: Boolean
    ) {
        val error = ErrorResponse()
        error.errorTitle = errorTitle
        error.errorMessage = errorMessage
        error.showRetry = showRetry
        progressDelegate.onFailureResponse(error)
    }
}

/**
 * add and update may be null, while remove must always be a set.
 */
data class AdCollectionsToUpdate(var add:HashSet<String>? ,var update: HashSet<String>?,var remove: HashSet<String>)
