/*
 * Runs one query's service request download on the IO dispatcher and returns its Deferred, with
 * AllActivitySync.downloadingQueryId holding the query id meanwhile; exceptions are logged, so the
 * Deferred still completes normally.
 */
package com.welvavex.unity.cityworks.servicerequests

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.cityworks.common.AllActivitySync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

suspend fun CoroutineScope.syncSRForQueryIdAsync(queryId: Int, totalRecordsDownloaded: Ref.IntRef): Deferred<Unit> {
    return async(IO) {
        AllActivitySync.downloadingQueryId = queryId
        try {
            // This overwrites rather than adds, so a shared IntRef keeps only the most recently
            // finished query's result.
            totalRecordsDownloaded.element = ServiceRequestSync.syncServiceRequestForQueryId(queryId)
        } catch (e: Exception) {
            //A failure for this query is logged and not propagated
            LogUtils.e("Exception while downloading queryId $queryId")
            LogUtils.e(e.message)
        }
        AllActivitySync.downloadingQueryId = null
    }
}
