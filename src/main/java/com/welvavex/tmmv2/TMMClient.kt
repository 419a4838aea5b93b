/*
 * Connects to a TMM server, asks its REST API for a locationV2 position stream, then reads JSON
 * positions from a WebSocket and hands each one to onPositionData. connect launches one IO
 * coroutine that calls info, then startPositionStream, stores the returned port in config and runs
 * stream until the job stops; disconnect cancels that job. Every REST call goes through
 * apiRequest, which signs it with an access code hashed from the application id and the current
 * UTC second. config must be set before connect, and job is the shared marker that stops connect
 * from launching a second job while one is recorded.
 */
package com.welvavex.tmmv2

import android.util.Log

import com.welvavex.common.util.Base64
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.StringUtils

import io.ktor.client.HttpClient
import io.ktor.client.call.receive
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.features.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.FrameType
import io.ktor.http.cio.websocket.readText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.serialization.json.Json

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Prefixed to the timestamp and hashed to form each request's access code.
 */
const val TMM_APPLICATION_ID = "YOUR_TMM_APPLICATION_ID"

object TMMClient {
    /**
     * Gets each decoded position from the stream loop, and null once from the IO coroutine when a
     * connect job finishes.
     */
    var onPositionData: (TMMV2Position?) -> Unit = {}
    private val scope = MainScope()
    /**
     * ignoreUnknownKeys lets server JSON carry extra fields without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Non-null while a connect job is recorded; cleared by disconnect, or by the job itself only
     * while it is still the recorded one.
     */
    var job: Job? = null

    init {
        LogUtils.i("TMM: init")
    }

    /**
     * Shared client for REST calls only; LogLevel.ALL sends full request and response logs to
     * LogUtils.
     */
    private val client = HttpClient {
        install(HttpTimeout)
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    LogUtils.i("TMM: HttpClient $message")
                }
            }
            level = LogLevel.ALL
        }
    }

    /**
     * Must be non-null for connect to start; connect replaces it with a copy holding the stream
     * port.
     */
    var config: TMMConfig? = null

    /**
     * Counts launched jobs and is used only to tag log lines.
     */
    private var launchNumberCount = 0

    /**
     * UTC time to the whole second with a literal Z, so the access code changes every second.
     */
    private const val ACCESS_TOKEN_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    fun connect() {
        LogUtils.i("TMM: connect...")
        if(job == null && config != null) {
            LogUtils.i("TMM: creating websocketClient...")
            val websocketClient = HttpClient {
                install(WebSockets)
                install(HttpTimeout)
            }

            LogUtils.i("TMM: launching job...")
            job = scope.launch(Dispatchers.IO) {
                // Incremented inside the coroutine, so each job tags its own logs with a distinct
                // number.
                val launchNumber = ++launchNumberCount
                LogUtils.i("TMM: Started job: ($launchNumber)")
                config?.let { config ->
                    LogUtils.i("TMM:   Have configuration can continue: $config")
                    var c = config

                    // The info result is only logged; the stream is requested whatever it returns.
                    info(c, TMM_APPLICATION_ID)
                    startPositionStream(c, TMM_APPLICATION_ID)?.let { response ->
                        c = c.copy(locationV2Port = response.port)
                        this@TMMClient.config = c
                        LogUtils.i("TMM:   Position stream started: $c")
                        LogUtils.i("TMM:   launch start: ($launchNumber)")
                        try {
                            stream(websocketClient, c, launchNumber)
                        } catch (e: Throwable) {
                            LogUtils.i("TMM: webSocket() onError: (${launchNumber})", e)
                        }
                    } ?: run {
                        LogUtils.e("TMM: Failed to start position stream")
                    }
                }

                // Reached after the stream returns, its error is caught, or the stream request
                // fails, so the socket client is closed and listeners get null.
                websocketClient.close()
                onPositionData(null)
                LogUtils.i("TMM: exiting job: ($launchNumber)")
                // Identity check: if disconnect and a new connect ran meanwhile, job points to the
                // newer coroutine and must not be wiped.
                if (job === coroutineContext[Job]) job = null
            }
        } else {
            LogUtils.i("TMM: appears to be running already...")
        }
    }

    fun disconnect() {
        LogUtils.i("TMM: disconnect(): $launchNumberCount")
        // job is cleared here at once, so connect can launch again before the old coroutine
        // finishes its cleanup.
        job?.cancel()
        job = null
    }

    private suspend fun stream(websocketClient: HttpClient, tmmConfig: TMMConfig, launchNumber: Int) {
        val method = HttpMethod.Get
        val address = tmmConfig.address
        // Requires the port stored by connect from the position-stream reply.
        val port = tmmConfig.locationV2Port!!

        websocketClient.webSocket(method, address, port) {
            LogUtils.i("TMM: start loop: ($launchNumber)")
            // disconnect sets job to null, which makes the last check false and ends the loop on
            // its next pass.
            while (isActive && websocketClient.isActive && TMMClient.job?.isActive == true) {
                // Pause after handled positions and errors; blank and non-text frames are skipped without pausing
                var pause = true
                try {
                    val newFrame = incoming.receive()
                    if(LogUtils.isLoggable(Log.DEBUG)) LogUtils.d("TMM: Obtained data ($launchNumber) ${newFrame.frameType}")
                    if (newFrame.frameType == FrameType.TEXT) {
                        // A non-Text frame would yield an empty string and be treated as blank.
                        val payload = (newFrame as? Frame.Text)?.readText() ?: ""
                        if(payload.isNotBlank()) {
                            // Malformed JSON throws here and is logged by the Throwable catch,
                            // then the loop carries on after the pause.
                            val tmmv2Position = json.decodeFromString<TMMV2Position>(TMMV2Position.serializer(), payload)
                            TMMClient.onPositionData(tmmv2Position)
                        } else {
                            LogUtils.d("TMM: Blank payload, continuing")
                            pause = false
                        }
                    } else pause = false
                } catch (e: ClosedReceiveChannelException) {
                    LogUtils.d("TMM: receive() onClose: ($launchNumber)", e)
                } catch (e: Throwable) {
                    LogUtils.e("TMM: receive() onError: ($launchNumber)", e)
                }
                // The 100 ms delay also gives cancellation a chance to take effect.
                if(pause) delay(100)
            }
            LogUtils.i("TMM: end loop: ($launchNumber) ${this.isActive} ${websocketClient.isActive} ${TMMClient.job?.isActive}")
        }
    }

    /**
     * Returns the parsed reply only for a 200 response whose body decodes; any other status,
     * missing response or decode error gives null.
     */
    private suspend fun startPositionStream(tmmConfig: TMMConfig, applicationId: String): PositionStreamResponse? {
        val response = apiRequest(tmmConfig, applicationId, "GET", "/api/v1/positionStream?format=locationV2")
        if(response != null && response.status == HttpStatusCode.OK) {
            try {
                val responseStr = response.call.receive<String>()
                return json.decodeFromString<PositionStreamResponse>(PositionStreamResponse.serializer(), responseStr)
            } catch (e: Throwable) {
                LogUtils.e("TMM: startPositionStream() error: $e", e)
            }
        } else {
            LogUtils.e("TMM: startPositionStream() error: ${response?.status} ${response?.call?.receive<String>()}")
        }
        return null
    }

    /**
     * Plain logging overload, separate from the suspending info that queries the server.
     */
    private fun info(message: String) {
        LogUtils.i(message)
    }

    /**
     * Fetches the server's info endpoint and logs the body; nothing is stored.
     */
    suspend private fun info(tmmConfig: TMMConfig, applicationId: String) {
        val response = apiRequest(tmmConfig, applicationId, "GET", "/api/v1/tmmInfo")
        if(response != null && response.status == HttpStatusCode.OK) {
            val responseStr = response.call.receive<String>()
            info("TMM: info: $responseStr")
        } else LogUtils.e("TMM: startPositionStream() error: ${response?.status} ${response?.call?.receive<String>()}")
    }

    /**
     * Builds an http URL from address and apiPort, attaches a fresh access code and returns the
     * response whatever its status; null only when the request throws. Callers check the status
     * themselves.
     */
    private suspend fun apiRequest(tmmConfig: TMMConfig, applicationId: String, requestMethod: String, path: String): HttpResponse? {
        val url = "http://${tmmConfig.address}:${tmmConfig.apiPort}$path"
        info("TMM: apiRequest: $requestMethod $url")
        try {
            val s = HttpStatement(
                HttpRequestBuilder().apply {
                    url(url)
                    header("Authorization", "Basic ${generateAccessCode(applicationId)}")
                    method = HttpMethod(requestMethod)
                },
                client
            )
            val response = s.execute()
            info("TMM: apiRequest: $requestMethod $url Response: ${response.status}")
            return response
        } catch(e: Throwable) {
            LogUtils.e("TMM: apiRequest() error: $e", e)
        }
        return null
    }

    /**
     * Signs with the current UTC second, so two calls within one second produce the same code.
     */
    private fun generateAccessCode(applicationId: String): String {
        val nowString = BaseDateUtils.formatDateTime(DateTime(DateTimeZone.UTC), ACCESS_TOKEN_DATE_TIME_FORMAT)
        return generateAccessCode(applicationId, nowString)
    }

    /**
     * Example: id "app" and time string T hash the text "app"+T; the digest bytes are
     * Base64-encoded for the Authorization header.
     */
    private fun generateAccessCode(applicationId: String, time: String): String {
        val accessCodePlainText = applicationId + time
        return Base64.encode(StringUtils.sha256Bytes(accessCodePlainText))
    }
}
