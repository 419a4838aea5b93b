/*
 * Completes a download started by sendBinary by resuming the suspended coroutine with a
 * SimpleTaskResult. Transport failures and non-2xx responses resume at once with ERROR_PERMANENT
 * and the map file path. A successful body is streamed into the temporary file. Any read or write
 * error, and any failure to flush or close that file, also ends as ERROR_PERMANENT.
 */
package com.welvavex.unity.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.ws.WebServiceException
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okio.BufferedSink
import okio.BufferedSource
import okio.buffer
import okio.sink

class SendBinaryCallback(
    private val continuation: Continuation<SimpleTaskResult>,
    private val localMapFile: File,
    private val localTmpFile: File,
    private val start: Date
) : Callback {

    /**
     * Connection errors, timeouts before a response and cancelled calls arrive here, and all are
     * reported as permanent without a retry.
     */
    override fun onFailure(call: Call, e: IOException) {

        LogUtils.e("Error Message - " + e.message)
        continuation.resume(
            SimpleTaskResult(
                Date(),
                WebServiceException.ErrorStatus.ERROR_PERMANENT,
                localMapFile.path
            )
        )
    }

    override fun onResponse(call: Call, response: Response) {

        val bodyStream = response.body() ?: return
        // isSuccessful covers codes 200 to 299, and the unread response is closed so its
        // connection is released.
        if (!response.isSuccessful) {
            LogUtils.e("Unexpected HTTP status " + response.code())
            response.close()
            continuation.resume(
                SimpleTaskResult(
                    Date(),
                    WebServiceException.ErrorStatus.ERROR_PERMANENT,
                    localMapFile.path
                )
            )
            return
        }
        var sink: BufferedSink? = null
        var source: BufferedSource? = null
        var failed = false

        try {
            source = bodyStream.source()
            sink = localTmpFile.sink().buffer()

            // Read source and send to sink
            val buffer = sink.buffer
            val segmentSize = 128 * 1024L // 128KB chunks
            var bytesRead: Long
            // Each pass reads at most 128 KB and read returns -1 at end of stream, so a 300 KB
            // body needs at least three passes.
            while (source.read(buffer, segmentSize).also { bytesRead = it } != -1L) {
                sink.emit()
            }

            val end = Date()

            // The elapsed time uses integer division, so 2.9 seconds is logged as 2.
            LogUtils.i("FileDownload ...finished  (took " + (end.time - start.time) / 1000 + " seconds)")
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first to
            // be logged as a warning.
            LogUtils.w("Unexpected web service error from" + e.message, e)
            failed = true
        } catch (e: IOException) {
            LogUtils.e("Unexpected error from " + e.message, e)
            failed = true
        } catch (e: IllegalArgumentException) {
            LogUtils.e("Unexpected argument error from : " + e.message, e)
            failed = true
        } finally {
            // A failed flush or close may leave buffered bytes unwritten, so it fails the
            // download; errors closing the source are ignored.
            if (runCatching { sink?.flush() }.isFailure) failed = true
            if (runCatching { sink?.close() }.isFailure) failed = true
            runCatching { source?.close() }
        }

        // On success the reported path is the temporary file. The caller renames it to the map file.
        continuation.resume(
            SimpleTaskResult(
                Date(),
                if (failed) WebServiceException.ErrorStatus.ERROR_PERMANENT else WebServiceException.ErrorStatus.SUCCESS,
                if (failed) localMapFile.path else localTmpFile.path
            )
        )
    }
}
