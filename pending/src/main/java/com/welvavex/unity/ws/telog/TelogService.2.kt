package com.welvavex.unity.ws.telog

import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.telog.general.TelogAPIService
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Launch helpers that start the service's suspending calls on the global coroutine scope.
class TelogService
    : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {

    // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so every launcher here
    // works off the calling thread. The returned Job is bound to no lifecycle; only cancelling it
    // stops the call.
    override fun launchCopyOldRTUConfig(rtuDomainItemId: String,
                                        otherRecId: String,
                                        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job =
        GlobalScope.launch { copyOldRTUConfig(rtuDomainItemId, otherRecId, delegate) }

    override fun launchAssignRTUToSite(selectedSiteDomainItemListItem: DomainItemListItem,
                                       rtuDomainItemId: String,
                                       assignRTUToSiteUrl: String,
                                       delegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job =
        GlobalScope.launch(Dispatchers.Default) { assignRTUToSite(selectedSiteDomainItemListItem, rtuDomainItemId, assignRTUToSiteUrl, delegate) }

    override fun launchUninstallRTUFromSite(rtuDomainItemId: String,
                                            delegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job =
        GlobalScope.launch { uninstallRTUFromSite(rtuDomainItemId, delegate) }

    override fun launchEnableDormantMode(rtuDomainItemId: String,
                                         delegate: ProgressDelegate<SuccessResponse, ErrorResponse>,
                                         enableDormantMode: Boolean): Job =
        GlobalScope.launch {enableDormantMode(rtuDomainItemId, delegate, enableDormantMode) }

    override fun launchCreateSite(siteValuesMap: Map<String, Any>,
                                  rtuDomainItem: DomainItem,
                                  progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>): Job =
        GlobalScope.launch { createSite(siteValuesMap, rtuDomainItem, progressDelegate) }

    // This returns no Job, so callers can neither cancel nor await the post. progressDelegate may
    // be null and is passed on unchanged.
    override fun launchPostBatteryReplacementTimeInfo(batteryReplacementList: List<BatteryReplacementModel>,
                                                      progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>?) {
        GlobalScope.launch {
            postBatteryReplacementTimeInfo(batteryReplacementList, progressDelegate)
        }
    }
}
