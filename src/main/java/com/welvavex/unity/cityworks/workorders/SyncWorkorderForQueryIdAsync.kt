package com.welvavex.unity.cityworks.workorders

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.cityworks.common.AllActivitySync

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

// Downloads the work orders of a query while marking that query as the one being downloaded
private suspend fun syncWorkorderForQueryIdAsync(queryId: Int, result: Ref.IntRef) {
    // Set before the download starts, so other code can see which query is in progress.
    AllActivitySync.downloadingQueryId = queryId
    try {
        result.element =
                WorkOrderSync.syncWorkorderForQueryId(queryId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure, result keeps its earlier value.
        LogUtils.e("Unable to download templates for queryId $queryId ${e.message}")
    } finally {
        // Cleared after success, failure and cancellation.
        AllActivitySync.downloadingQueryId = null
    }
}
