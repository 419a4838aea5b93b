/*
 * Downloads one remote file over OkHttp into a local file, suspending the caller until the
 * enqueued call reports back and resuming with a SimpleTaskResult. createRequest runs first and
 * builds the GET; when expectedSize and an existing partial file allow it, it also sets
 * existingSize, requestBytes and overwrite. The response callback reads those fields to decide
 * whether to append to the file or replace it. The body is streamed in chunks, with the
 * TaskCanceller checked between them and progress posted through TaskKt on background coroutines.
 * Network failures, HTTP errors, cancellation and read timeouts become result statuses rather than
 * exceptions.
 */
package com.welvavex.util.android.ws.filedownload

import android.util.Log
import com.welvavex.common.util.Base64
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.StreamProgressTracker
import com.welvavex.common.util.TaskCanceller
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.ws.TokenManager
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.task.TaskKt
import com.welvavex.util.android.ws.WebServiceException
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.BufferedSource
import okio.appendingSink
import okio.buffer
import okio.sink

/**
 *
 * The OkHttpDownloadTask Class provides a generic interface for download the files using the OkHttp lib in suspend mode.
 * It exposes the public method named 'sendBinary' to download the files in suspend mode.
 *
 *
 * @property[taskName] Name of the task
 * @property[remoteUrl] Remote Url
 * @property[localFile] Local path where the remote file to store in mobile
 * @property[taskCanceller] Task Canceller Object to Handle the cancellation of a task
 * @property[streamProgressTracker] StreamProgressTracker Object to Handle the posting the download progress information for File download
 * @property[expectedSize] Expected File size to download
 * @property[asyncTaskId] Task Id
 *
 */
open class OkHttpDownloadTask(
    private var taskName: String?,
    private var remoteUrl: String,
    val localFile: File,
    val taskCanceller: TaskCanceller,
    val streamProgressTracker: StreamProgressTracker? = null,
    private var expectedSize: Long,
    var asyncTaskId: Long = -1
) {

    /**
     * Range header value set by createRequest, such as "bytes=400-999". While it is empty, no
     * Range header is sent and the response handler never appends.
     */
    private var requestBytes = ""
    /**
     * createRequest clears this only when a resumable partial file exists. While it is true, the
     * response handler skips all range checks and writes the file from the start.
     */
    private var overwrite = true

    /**
     * One client per task instance, with 30-second connect and write timeouts and a 120-second
     * read timeout. A body read that stalls past the read timeout surfaces as the
     * SocketTimeoutException handled in sendBinary.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Length of the local file as seen by createRequest. It becomes the progress tracker's
     * starting byte count when the response is appended.
     */
    private var existingSize: Long = 0

    /**
     * Gets the full URL to send the request to
     * @param queryParams the query parameters to append at then end of the URL
     * @return the URL to send the request to
     */
    protected open fun getUrl(queryParams: Map<String, String>?): String? {
        // For example, remoteUrl plus {a: "b"} gives remoteUrl + "?a=b"; a null or empty map
        // leaves remoteUrl unchanged.
        return remoteUrl +
                if (queryParams != null && !queryParams.isEmpty()) ("?" + getQueryString(queryParams)) else ""
    }

    /**
     * Gets the query string to append to the URL, without the ? in front (note that '&amp;' delimiters are used when there is more than 1 parameter)
     * @param queryParams the query parameters for which to build the query string
     * @return the query string to append to the URL
     */
    protected open fun getQueryString(queryParams: Map<String, String>): String? {
        var encoded: String
        val builder = StringBuilder()
        for ((key, value) in queryParams) {
            try {
                // If encoding the key fails, that pair is dropped and logged. If only the value
                // fails, the key has already been appended and stays without "=value". The
                // remaining parameters are still processed.
                encoded = URLEncoder.encode(key, "windows-1252")
                // The separator goes only between pairs, since the builder is empty before the
                // first one.
                if (builder.isNotEmpty()) {
                    builder.append('&')
                }
                builder.append(encoded)
                if (value != null) {
                    encoded = URLEncoder.encode(value, "windows-1252")
                    builder.append('=').append(encoded)
                }
            } catch (e: UnsupportedEncodingException) {
                LogUtils.e(
                    "Unexpected error encoding " +
                            "'" + key + '\''.toString() + (if (value == null) "" else " / '" + value + '\'') + " as " +
                            "windows-1252 for HTTP " + taskName + " request",
                    e
                )
            }
        }

        encoded = builder.toString()
        // URLEncoder turns spaces into '+', and this swaps them for "%20". A literal '+' in the
        // input was already encoded as "%2B", so only spaces change; for example, "a b" becomes
        // "a+b", then "a%20b".
        return encoded.replace("+", "%20")
    }

    /**
     * Gets the HTTP request method
     * @return the HTTP request method to use
     */
    protected open fun getRequestMethod(): String {
        // Only the log line in createRequest reads this; the request itself is built with get().
        return "GET"
    }

    /**
     * Gets the log level to use when printing logs of web service requests
     * @return the log level to use (see [LogUtils] constants)
     */
    open fun getLogLevel(): Int {
        return 4
    }

    @Throws(TaskCreateException::class)
    suspend fun sendBinary(
        queryParams: Map<String, String>?,
        credentials: Credentials?
    ): SimpleTaskResult? {
        // Captured before the request is built, so the logged duration covers connecting and
        // queueing as well as the transfer.
        val start = Date()
        // The coroutine stays suspended until a callback calls resume; each path must resume
        // exactly once, because a second resume throws IllegalStateException.
        return suspendCoroutine { continuation ->
            val request = createRequest(queryParams, credentials)
            // enqueue runs the call on OkHttp's dispatcher threads, so both callbacks, including
            // the file writes, run off the caller's thread.
            client.newCall(request).enqueue(
                object : Callback {
                    // Failures before any response arrives, including connect timeouts, map to
                    // ERROR_PERMANENT with the local path. Only a SocketTimeoutException while
                    // reading the body maps to TIMEOUT.
                    override fun onFailure(call: Call, e: IOException) {
                        LogUtils.e("Failed To Download the GeoDatabase - $localFile")
                        LogUtils.e("Error Message - ${e.message}")
                        continuation.resume(
                            SimpleTaskResult(
                                Date(),
                                WebServiceException.ErrorStatus.ERROR_PERMANENT,
                                localFile.path
                            )
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Any non-2xx code, such as 404 or 416, ends here. The response is closed
                        // to release its connection before resuming.
                        if (!response.isSuccessful) {
                            LogUtils.e("Failed To Download the GeoDatabase - $localFile, HTTP ${response.code()}")
                            response.close()
                            continuation.resume(
                                SimpleTaskResult(
                                    Date(),
                                    WebServiceException.ErrorStatus.ERROR_PERMANENT,
                                    localFile.path
                                )
                            )
                            return
                        }
                        response.body()?.let { responseBody ->
                            val bufferSize = 128 * 1024L
                            // contentLength is added to the shared TaskKt running total used for
                            // overall progress; the addition is skipped when that counter is null.
                            val contentLength = responseBody.contentLength()
                            val fileType = responseBody.contentType()
                            LogUtils.i("FileType $fileType and Length $contentLength")
                            val overAllTotalSize =
                                TaskKt.overAllTotalSize?.addAndGet(contentLength)
                            LogUtils.i("FileDownload - Progress overAllTotalSize $overAllTotalSize")

                            // see if server supports partial downloads (continuing from where a previous
                            // partial download left off)
                            var append = false
                            // Appending needs three things: a range was requested, the server
                            // advertises "Accept-Ranges: bytes" or answers 206, and Content-Range echoes that
                            // range. For example, requestBytes "bytes=400-999" becomes "bytes
                            // 400-999", which matches "bytes 400-999/1000". Otherwise the body is
                            // treated as the full file and overwrites it.
                            if (!overwrite) {
                                val acceptRangeHeader = response.headers().get("Accept-Ranges")
                                // A 206 status is enough on its own, even without an Accept-Ranges
                                // header.
                                if ("bytes" == acceptRangeHeader || response.code() == 206) {
                                    LogUtils.i(
                                        "Server accepts continuing partial downloads by specifying Accept-Ranges: bytes"
                                    )
                                    val contentRangeHeader =
                                        response.headers().get("Content-Range")
                                    if (contentRangeHeader != null && requestBytes.isNotEmpty() &&
                                        contentRangeHeader.contains(requestBytes.replace("=", " "))
                                    ) {
                                        LogUtils.i(
                                            "Server appears to have provided us with partial download as " +
                                                    "requested, appending to existing file: $contentRangeHeader"
                                        )
                                        append = true
                                    }
                                }
                            }

                            // set progress tracker size
                            streamProgressTracker?.apply {
                                // Starting from existingSize makes progress count the bytes
                                // already on disk. The total is set only from expectedSize; when
                                // that is zero or less, contentLength is just logged.
                                if (append) {
                                    streamProgressTracker.setStartBytes(existingSize)
                                }
                                if (expectedSize > 0) {
                                    streamProgressTracker.setTotalBytes(expectedSize)
                                } else if (contentLength > 0 && LogUtils.isLoggable(Log.VERBOSE)) {
                                    LogUtils.v(
                                        "Remote file '" + remoteUrl + "' has size " + contentLength +
                                                " byte(s)"
                                    )
                                }
                            }

                            // perform early checks
                            var isCancelled = taskCanceller.isCancelled
                            // Checked before the file is opened, so a task that is already
                            // cancelled does not truncate an existing partial file through sink().
                            if (isCancelled) {
                                LogUtils.v(
                                    "Ignoring request to copy stream which is already cancelled"
                                )
                                response.close()
                                continuation.resume(
                                    SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED)
                                )
                                return
                            }
                            var bufferedSink: BufferedSink? = null
                            var source: BufferedSource? = null
                            var returnTaskResult: SimpleTaskResult? = null
                            try {
                                source = responseBody.source()
                                val outSink =
                                    if (append) {
                                        // appendingSink keeps the bytes already in the file, while
                                        // sink() truncates it first. A response that failed the
                                        // range checks therefore replaces any partial content.
                                        localFile.appendingSink()
                                    } else {
                                        localFile.sink()
                                    }
                                bufferedSink = outSink.buffer()
                                // Reads go straight into the BufferedSink's own buffer, avoiding
                                // an extra copy; emit() then writes the buffered bytes to the
                                // file.
                                val bufferedSinkBuffer = bufferedSink.buffer
                                while (true) {
                                    // Each read moves up to bufferSize bytes (128 × 1024 = 131072)
                                    // and returns -1 at the end of the body.
                                    val bytesWritten = source.read(bufferedSinkBuffer, bufferSize)
                                    if (bytesWritten == -1L) break
                                    // After a cancel, the last chunk is not emitted here, but it
                                    // is still in the sink's buffer and gets written by the flush
                                    // in finally.
                                    isCancelled = taskCanceller.isCancelled
                                    if (!isCancelled) {
                                        bufferedSink.emit()
                                    } else {
                                        break
                                    }
                                    // The coroutine is not awaited, so the read loop does not wait
                                    // on progress reporting.
                                    GlobalScope.launch(Dispatchers.Default) {
                                        TaskKt.accumulateAndPostProgress(
                                            bytesWritten,
                                            streamProgressTracker
                                        )
                                    }
                                }
                                // Rechecked after the loop, so a cancel that lands during the
                                // final chunk still yields CANCELLED instead of SUCCESS.
                                isCancelled = taskCanceller.isCancelled
                                if (isCancelled) {
                                    returnTaskResult =
                                        SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED)
                                } else {
                                    val end = Date()
                                    LogUtils.i(
                                        "FileDownload ...finished " + taskName + " task " +
                                                asyncTaskId + " (took " + (end.time - start.time) / 1000 +
                                                " seconds)"
                                    )
                                    returnTaskResult =
                                        SimpleTaskResult(
                                            end,
                                            WebServiceException.ErrorStatus.SUCCESS,
                                            localFile.path
                                        )
                                }
                            } catch (e: SocketTimeoutException) {
                                // This handler has to come before the IOException one, since
                                // SocketTimeoutException is a subclass and would otherwise be
                                // caught there as ERROR_PERMANENT.
                                LogUtils.w(
                                    "Unexpected web service error from " + taskName + " task " +
                                            asyncTaskId + ": " + e.message,
                                    e
                                )
                                returnTaskResult =
                                    SimpleTaskResult(WebServiceException.ErrorStatus.TIMEOUT)
                            } catch (e: IOException) {
                                LogUtils.e(
                                    "Unexpected error from " + taskName + " task " +
                                            asyncTaskId + ": " + e.message,
                                    e
                                )
                                returnTaskResult =
                                    SimpleTaskResult(
                                        WebServiceException.ErrorStatus.ERROR_PERMANENT
                                    )
                            } catch (e: java.lang.IllegalArgumentException) {
                                LogUtils.e(
                                    "Unexpected argument error from " + taskName + " task " +
                                            asyncTaskId + ": " + e.message,
                                    e
                                )
                                returnTaskResult =
                                    SimpleTaskResult(
                                        WebServiceException.ErrorStatus.ERROR_PERMANENT
                                    )
                            } finally {
                                try {
                                    // use() closes the sink after the flush. A failed flush
                                    // replaces whatever result was set earlier with
                                    // ERROR_PERMANENT, even SUCCESS.
                                    bufferedSink?.use { it.flush() }
                                } catch (e: IOException) {
                                    returnTaskResult =
                                        SimpleTaskResult(
                                            WebServiceException.ErrorStatus.ERROR_PERMANENT
                                        )
                                }
                                // Closing the source also releases the response body's connection.
                                source?.close()
                            }
                            // Resumes with the result from whichever branch ran, ending the
                            // suspension in sendBinary.
                            continuation.resume(returnTaskResult)
                        }
                    }
                }
            )
        }
    }

    /**
     * Create HTTP GET download request
     * @param queryParams the query parameters to append to the URL, optional
     * @param credentials credentials, both optional
     * @return download HTTP request.
     */
    private fun createRequest(
        queryParams: Map<String, String>?,
        credentials: Credentials?
    ): Request {
        // This runs inside suspendCoroutine before enqueue, so a MalformedURLException here
        // propagates out of sendBinary instead of becoming a result.
        val url = URL(getUrl(queryParams))
        LogUtils.log(
            getLogLevel(),
            "HTTP " + taskName + ' ' + asyncTaskId + " request: " + getRequestMethod() + " " +
                    (if (credentials == null) "" else credentials.username + '@') + url.toExternalForm(),
            false
        )
        // For example, expectedSize 1000 with a 400-byte file gives bytesLeft 600, requestBytes
        // "bytes=400-999" and overwrite false. An empty file gives bytesLeft 1000, equal to
        // expectedSize, so the whole file is fetched. A file of 1000 bytes or more gives bytesLeft
        // ≤ 0 and a full overwrite.
        if (expectedSize > 0 && localFile.exists()) {
            existingSize = localFile.length()
            val bytesLeft = expectedSize - existingSize
            if (bytesLeft > 0 &&
                bytesLeft != expectedSize
            ) { // also checks that bytesLeft isn't negative
                overwrite = false
                requestBytes = "bytes=" + existingSize + '-' + (expectedSize - 1)
                LogUtils.i("Requesting byte range: $requestBytes")
            }
        }
        // A token from TokenManager takes precedence. Basic auth is used only when there is no
        // token and a username is present; with neither, no Authorization header is sent.
        val tokenValue = TokenManager.getInstance().getToken(credentials)

        val request = Request.Builder()
            .get()
            .url(url)
            .addHeader("Accept", "*/*")
        if (requestBytes.isNotEmpty()) {
            request.addHeader("Range", requestBytes)
        }
        when {
            null != tokenValue -> {
                request.addHeader("Authorization", "Bearer $tokenValue")
            }
            null != credentials?.username -> {
                // Throws IllegalArgumentException when a username comes without a password; like
                // the URL error, it propagates out of sendBinary.
                requireNotNull(credentials.password) {
                    "Password must be supplied if username is supplied"
                }
                // The header carries the Base64 of "username:password" as UTF-8 bytes.
                request.addHeader(
                    "Authorization",
                    "Basic " + Base64.encode(
                        (credentials.username + ':' + credentials.password).toByteArray(Charsets.UTF_8)
                    )
                )
            }
        }
        return request.build()
    }
}
