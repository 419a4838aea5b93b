/*
 * Runs one inspection sync for a query id and writes its Int result into the caller's IntRef,
 * while publishing the id as being downloaded.
 */
package com.welvavex.unity.cityworks.inspections

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.cityworks.common.AllActivitySync
import kotlin.jvm.internal.Ref

internal suspend fun syncInspectionForQueryIdAsync(queryId: Int, result: Ref.IntRef) {
    AllActivitySync.downloadingQueryId = queryId
    try {
        result.element = InspectionSync.syncInspectionForQueryId(queryId)
    } catch (e: Exception) {
        // Caught exceptions are only logged, so result keeps its previous value.
        LogUtils.e("Exception while downloading query Id " + queryId + ' ' + e.message)
    }

    // Cleared after success or a logged exception alike.
    AllActivitySync.downloadingQueryId = null
}
