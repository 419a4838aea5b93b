/*
 * Declares the suspending operations on Telog recorders and sites: channel assignment, config
 * copy, site assignment, dormant mode, call status and maintenance calls. Every method returns an
 * Answer, with a String payload except for the call status and maintenance call lookups, which
 * return typed statuses.
 */
package com.welvavex.unity.ws.telog

import com.welvavex.unity.ws.Answer
import kotlinx.coroutines.CoroutineScope

interface NewTelogAPI {
    suspend fun getRecorderChannelAssignments(recorderId: String): Answer<String>

    suspend fun getRecorderAutoChannelAssignments(recorderId: String, siteId: String): Answer<String>

    /**
     * Channel assignments are passed as a map from Int to Int, together with the recorder and site
     * ids.
     */
    suspend fun setRecorderChannelAssignments(recorderId: String, siteId: String, channelAssignments: Map<Int, Int>): Answer<String>

    suspend fun copyRecorderConfig(sourceRecorderId: String, targetRecorderId: String): Answer<String>

    suspend fun assignRecorder(siteId: String, recorderId: String): Answer<String>

    suspend fun unassignRecorder(recorderId: String): Answer<String>

    suspend fun setEnableDormantMode(recorderId: String, enableDormantMode: Boolean): Answer<String>

    suspend fun setPendingRecordersEnableDormantMode(pendingRecorderId: String, enableDormantMode: Boolean): Answer<String>

    suspend fun getCallStatus(recorderId: String): Answer<CallStatus>

    suspend fun getSensorChannelsWithMeasurements(recorderId: String, sensorIndex: Long): Answer<String>

    suspend fun getSiteByName(name: String): Answer<String>

    suspend fun putMaintenanceCall(siteId: String): Answer<String>

    suspend fun getMaintenanceCall(siteId: String): Answer<MaintenanceCallStatus>

    /**
     * Unlike the other methods, this one takes the caller's CoroutineScope and a RtuCallManager
     * callback besides the site id.
     */
    suspend fun getMaintenanceCallStatus(scope: CoroutineScope, siteId: String, maintenanceCallStatusCallback: RtuCallManager.MaintenanceCallStatusCallback): Answer<String>

    suspend fun refreshRtuLastCall(rtuDomainItemId: String): Answer<String>
}
