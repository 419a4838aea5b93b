package com.welvavex.unity.ws.telog

import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.telog.TelogRecorder
import com.welvavex.unity.json.work.telog.TelogRecorderAndTemplates
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.ProgressDelegate
import kotlinx.coroutines.CoroutineScope
import org.joda.time.DateTime

/**
 * Client API interface for Telog recorder work order
 * and other assignment, templates, tamper, dormant mode, measurements etc.
 */
interface TelogAPI {

    /**
     * Fetch site measurement details for the selected site domain item id of the selected feature.
     * @param siteDomainItemId Selected domain item id of site
     * @param progressDelegate Delegate to register for api progress, success and error callbacks
     */
    suspend fun getMeasurements(siteDomainItemId: String, progressDelegate: ProgressDelegate<ArrayList<SiteMeasurement>, ErrorResponse>)

    /**
     * Takes the whole DomainItem rather than an id. The result has the same Map<Int, Int> type
     * as the selectedChannelAssignments argument of postSelectedChannelAssignments.
     */
    suspend fun getOldRTUAssignments(rtuDomainItem: DomainItem, progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>)

    /**
     * Accepts the RTU(Recorder) string domain item ID and site domain item id to
     * invoke the automatic channel mapping.
     *
     * @param [rtuDomainItemId] RTU(Recorder)domain item ID
     * @param [siteDomainItemId] Site domain item ID
     * @param [progressDelegate] The delegate that sets up callback for this api, handles progress, success and error callbacks
     */
    suspend fun getAutoMatchChannelAssignmentForRTU(
            rtuDomainItemId: String,
            siteDomainItemId: String,
            progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>)

    /**
     * Accepts the RTU string domain item ID to
     * invoke the channel assignment
     * call the API to get available channels for an RTU.
     *
     * @param [rtuDomainItemId] RTU(Recorder)domain item ID
     * @param [progressDelegate] The delegate that sets up callback for this api, handles progress, success and error callbacks
     */
    suspend fun assignChannelsForRTU(
            rtuDomainItemId: String,
            progressDelegate: ProgressDelegate<ArrayList<RTUChannel>, ErrorResponse>)

    /**
     * call the API to post the automatic channel assignments.
     *
     * @param [rtuDomainItemId] RTU(Recorder)domain item ID
     * @param [siteDomainItem] Site domain item object
     * @param [progressDelegate] The delegate that sets up callback for this api, handles progress, success and error callbacks
     */
    suspend fun postAutoChannelAssignments(
            rtuDomainItemId: String,
            siteDomainItem: DomainItem,
            progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>)

    /**
     * call the API to post the selected channel assignments
     *
     * @param [rtuDomainItemId] RTU(Recorder)domain item ID
     * @param [siteDomainItem]Site domain item object
     * @param [selectedChannelAssignments] List of selected channel assignments map
     * @param [progressDelegate] The delegate that sets up callback for this api, handles progress, success and error callbacks
     */
    suspend fun postSelectedChannelAssignments(
            rtuDomainItemId: String,
            siteDomainItem: DomainItem,
            selectedChannelAssignments: Map<Int, Int>?,
            progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>)

    /**
     * The outcome is reported only through the delegate; nothing is returned.
     */
    suspend fun copyOldRTUConfig(
            rtuDomainItemId: String,
            otherRecId: String,
            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>)

    /**
     * API to assign/link the RTU(Recorder) with the site
     * @param [selectedSiteDomainItemListItem] selected site domain item
     * @param [rtuDomainItemId] RTU(Recorder)domain item ID
     * @param [assignRTUToSiteUrl] URL used to assign the RTU to the site
     * @param [delegate] The delegate that sets up callback for this api, handles progress, success and error callbacks
     */
    suspend fun assignRTUToSite(
            selectedSiteDomainItemListItem: DomainItemListItem,
            rtuDomainItemId: String,
            assignRTUToSiteUrl: String,
            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>)

    /**
     * API to uninstall RTU(Recorder) from the site
     * @param [rtuDomainItemId] RTU(Recorder)domain item ID
     * @param [delegate] The delegate that sets up callback for this api, handles progress, success and error callbacks
     */
    suspend fun uninstallRTUFromSite(rtuDomainItemId: String, delegate: ProgressDelegate<SuccessResponse, ErrorResponse>)

    /**
     * Returns its result as an Answer rather than through a delegate, and takes a recorder id
     * instead of a domain item id.
     */
    suspend fun setEnableDormantMode(recorderId: String, enableDormantMode: Boolean): Answer<String>

    /**
     * The delegate comes before the flag here, unlike the other delegate-based calls where it is
     * the last parameter.
     */
    suspend fun enableDormantMode(rtuDomainItemId: String,
                                  delegate: ProgressDelegate<SuccessResponse, ErrorResponse>,
                                  enableDormantMode: Boolean)

    /**
     * Values in siteValuesMap are non-null. The rtuDomainItem is passed as a whole object, not by
     * id.
     */
    suspend fun createSite(siteValuesMap: Map<String, Any>, rtuDomainItem: DomainItem, progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>)

    /**
     * Fetches the time of the recorder's last call status update.
     *
     * @param recorderId recorder id
     * @return Call Status Update Time
     * */
    suspend fun getCallStatusUpdateTime(recorderId: String): Answer<DateTime?>

    /**
     * Same shape as setEnableDormantMode, but it takes a pending recorder id.
     */
    suspend fun setPendingRecorderEnableDormantMode(pendingRecorderId: String, enableDormantMode: Boolean): Answer<String>

    /**
     * Besides being suspend, this also receives the caller's CoroutineScope. previousUpdateTime is
     * nullable and has the same type as the getCallStatusUpdateTime result.
     */
    suspend fun getCallStatusTamper(scope: CoroutineScope, rtuId: String, previousUpdateTime: DateTime?, tamperStatus: TamperStatus): Answer<String>

    /**
     * This is the only call whose progressDelegate is nullable, so null may be passed here.
     */
    suspend fun postBatteryReplacementTimeInfo(list: List<BatteryReplacementModel>, progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>?)

    /**
     * Keyed by a FeatureDetail rather than a domain item id.
     */
    suspend fun getRecorderAndTemplates(featureDetail: FeatureDetail, delegate: ProgressDelegate<TelogRecorderAndTemplates, ErrorResponse>)

    /**
     * This overload selects the template by name; the other takes full TemplateSettings. Both
     * deliver a TelogRecorder.
     */
    suspend fun setTemplateForRTU(rtuDomainItemId: String, templateName: String, delegate: ProgressDelegate<TelogRecorder, ErrorResponse>)

    suspend fun setTemplateForRTU(rtuDomainItemId: String, templateSettings: TemplateSettings, delegate: ProgressDelegate<TelogRecorder, ErrorResponse>)

    /**
     * The result arrives only through the delegate.
     */
    suspend fun updateSensorsForRTU(rtuDomainItemId: String, sensors: List<TelogSensor>, delegate: ProgressDelegate<SuccessResponse, ErrorResponse>)
}
