/*
 * Starts a background download of a mobile map cache into the maps directory, and skips it when
 * the target file already exists. The request is a form POST to the artifact URL. It carries a
 * small JSON payload with the cache id and a Cityworks token, and goes through one shared OkHttp
 * client. sendBinary suspends until SendBinaryCallback resumes it, after that callback has
 * streamed the body into a ".tmp" file beside the target. Only a SUCCESS result leads to the
 * rename onto the final file name. Failures are logged and the call returns nothing to its caller.
 */
package com.welvavex.unity.ws

import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.model.config.Artifact
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.ws.WebServiceException
import java.io.File
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object CityworksMapCacheDownloadManager {

    fun downloadMapCacheWithId(artifact: Artifact, mapCacheId:String)
    {

        // The caller returns at once, and the coroutine is not tied to any lifecycle, so nothing
        // here cancels it or reports its outcome back.
        GlobalScope.launch {

            val mapsDirectory = File(State.getInstance().mapsDirPath)
            val localMapFile = File(mapsDirectory, artifact.fileName)
            val localTmpFile = File(mapsDirectory, artifact.fileName + ".tmp")

            // Any existing file under the final name counts as complete, so a new download only
            // happens after that file is removed.
            if (localMapFile.exists()) {
                // already there
                return@launch
            }
            try {

                // With mapCacheId 42 this becomes {"MobileMapCacheId": "42"} once trimIndent
                // strips the margin, and it is sent as the "data" form field.
                val sb = """
            {
                "MobileMapCacheId": "$mapCacheId"
            }
        """.trimIndent()

                var token = CityworksTokenManager.getToken(BaseUrlHelper.getBaseUrl())
                var result = sendBinary(artifact, sb, token)
                // Other statuses end the coroutine here, because the callback has already logged
                // why.
                if (result.status == WebServiceException.ErrorStatus.SUCCESS) {
                    if (localMapFile != localTmpFile) {
                        LogUtils.i("Download was successful, now moving '$localTmpFile' to '$localMapFile'")
                        if (!localTmpFile.renameTo(localMapFile)) {
                            LogUtils.e("Error after download moving '$localTmpFile' to '$localMapFile'")
                        }
                    }
                }
            }
            catch (e: Exception) {
                // download failures are logged and not retried
                LogUtils.e("Error downloading map cache '$mapCacheId' to '$localMapFile': $e")
            }
        }
    }

    /**
     * One client is shared by every download, and a 120 second read timeout allows for slow cache
     * bodies.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * The temp and map paths are rebuilt from artifact.fileName with the same rule as in
     * downloadMapCacheWithId, so the two must stay in step for the rename to find the file.
     */
    suspend fun sendBinary(artifact: Artifact, data: String?, token: String?): SimpleTaskResult {

        val start = Date()

        return suspendCoroutine { continuation ->

            val request = createRequest(artifact, data, token)
            val mapsDirectory = File(State.getInstance().mapsDirPath)
            val localMapFile = File(mapsDirectory, artifact.fileName)
            val localTmpFile = File(mapsDirectory, artifact.fileName + ".tmp")
            val callback = SendBinaryCallback(continuation, localMapFile, localTmpFile, start)
            client.newCall(request)
                .enqueue(callback)
        }
    }

    /**
     * A null or blank data or token is left out of the form rather than sent empty, and a
     * malformed artifact.url throws from URL before any call is made.
     */
    private fun createRequest(artifact: Artifact, data: String?, token: String?): Request {
        val url = URL(artifact.url)
        val formBodyBuilder = FormBody.Builder()
        if (!data.isNullOrBlank()) {
            formBodyBuilder.add("data", data)
        }
        if (!token.isNullOrBlank()) {
            formBodyBuilder.add("token", token)
        }
        return Request.Builder()
            .method("POST", formBodyBuilder.build())
            .url(url)
            .addHeader("Accept", "*/*")
            .build()
    }
}
