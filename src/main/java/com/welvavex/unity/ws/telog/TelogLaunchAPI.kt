package com.welvavex.unity.ws.telog

import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.telog.TelogRecorder
import com.welvavex.unity.json.work.telog.TelogRecorderAndTemplates
import com.welvavex.unity.ws.ProgressDelegate
import java.util.ArrayList
import kotlinx.coroutines.Job

/**
 * Each call starts background work and returns its Job so the caller can cancel it. Results and
 * failures arrive through the ProgressDelegate, never as a return value.
 */
interface TelogLaunchAPI {
    /**
     * Results arrive as a list of SiteMeasurement for the given site.
     */
    fun launchGetMeasurements(
            siteDomainItemId: String,
            progressDelegate: ProgressDelegate<ArrayList<SiteMeasurement>, ErrorResponse>
    ): Job

    fun launchGetOldRTUAssignments(
            rtuDomainItem: DomainItem,
            progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
    ): Job

    /**
     * Takes both the RTU and the site ids and delivers its result as an Int-to-Int map.
     */
    fun launchGetAutoMatchChannelAssignmentForRTU(
            rtuDomainItemId: String,
            siteDomainItemId: String,
            progressDelegate: ProgressDelegate<Map<Int, Int>, ErrorResponse>
    ): Job

    /**
     * Gets channel configuration data for RTU
     * @param rtuDomainItemId String
     * @param progressDelegate ProgressDelegate<ArrayList<RTUChannel>, ErrorResponse>
     */
    fun launchAssignChannelsForRTU(
            rtuDomainItemId: String,
            progressDelegate: ProgressDelegate<ArrayList<RTUChannel>, ErrorResponse>
    ): Job

    /**
     * Unlike launchPostSelectedChannelAssignments, this call takes no assignment map.
     */
    fun launchPostAutoChannelAssignments(
            rtuDomainItemId: String,
            siteDomainItem: DomainItem,
            progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job

    /**
     * Post selected channel assignments to RTU URL
     * @param rtuDomainItemId String
     * @param siteDomainItem DomainItem
     * @param progressDelegate ProgressDelegate<SuccessResponse, ErrorResponse>
     */
    fun launchPostSelectedChannelAssignments(
            rtuDomainItemId: String,
            siteDomainItem: DomainItem,
            selectedChannelAssignments: Map<Int, Int>?,
            progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job

    fun launchCopyOldRTUConfig(
            rtuDomainItemID: String,
            otherRecId: String,
            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job

    /**
     * Assigns single RTU to site
     *
     * @param selectedSiteDomainItemListItem
     * @param rtuDomainItemId
     * @param assignRTUToSiteUrl
     * @param delegate
     */
    fun launchAssignRTUToSite(
            selectedSiteDomainItemListItem: DomainItemListItem,
            rtuDomainItemId: String,
            assignRTUToSiteUrl: String,
            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job

    fun launchUninstallRTUFromSite(
            rtuDomainItemId: String,
            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job

    /**
     * @param rtuDomainItemId The RTU Domain Item Id
     * @param delegate The callback
     */
    fun launchEnableDormantMode(
            rtuDomainItemId: String,
            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>, enableDormantMode: Boolean
    ): Job

    /**
     * Creates a site with the given site values A new domain item is created
     * (corresponding to the site) and then the associated site attribute values are
     * posted to the web service
     * @param siteValuesMap
     * @param rtuDomainItem
     * @param progressDelegate
     */
    fun launchCreateSite(
            siteValuesMap: Map<String, Any>,
            rtuDomainItem: DomainItem,
            progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job

    /**
     * This is the only call that returns no Job, so the caller gets no handle to cancel it. The
     * delegate may be null when no result is wanted.
     */
    fun launchPostBatteryReplacementTimeInfo(
            batteryReplacementList: List<BatteryReplacementModel>,
            progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>?
    )

    /**
     * Make a request to get recorder details and templates
     * @param featureDetail Feature detail object
     * @param delegate callback parameter to pass the data to other classes
     */
    fun launchGetRecorderAndTemplates(
            featureDetail: FeatureDetail,
            delegate: ProgressDelegate<TelogRecorderAndTemplates, ErrorResponse>
    ): Job

    /**
     * Selects the template by name alone, not by full settings.
     */
    fun launchLegacySetTemplateForRTU(
            rtuDomainItemId: String,
            templateName: String,
            delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job

    /**
     * This overload takes template settings already serialized to JSON. The overload below takes a
     * TemplateSettings object. Both report the resulting TelogRecorder.
     */
    fun launchSetTemplateForRTU(
            rtuDomainItemId: String,
            templateSettingsJson: String,
            delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job

    fun launchSetTemplateForRTU(
            rtuDomainItemId: String,
            templateSettings: TemplateSettings,
            delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job

    fun launchUpdateSensorsToRTU(
            rtuDomainItemId: String,
            sensorsJson: String,
            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job

    /**
     * This is the typed counterpart of the JSON-string overload above. Both report only success or
     * an ErrorResponse.
     */
    fun launchUpdateSensorsToRTU(
            rtuDomainItemId: String,
            sensors: List<TelogSensor>,
            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job
}
