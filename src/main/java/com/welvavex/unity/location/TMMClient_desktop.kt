/*
 * Registers the application with a local manager app and waits for that app to report back over a
 * loopback HTTP callback. tmmRegister first cancels any earlier attempt. It then starts a child
 * coroutine that runs the server and suspends until the callback arrives. After a five-second
 * delay, it opens the request URL, which carries the encoded callback address. A successful
 * callback that includes both ports configures and connects TMMClient, and the window is brought
 * to the front after any callback. serverJob and server are shared module state, replaced on each
 * call.
 */
package com.welvavex.unity.location

import com.sun.net.httpserver.HttpServer
import com.welvavex.common.util.LogUtils
import com.welvavex.tmmv2.TMMClient
import com.welvavex.tmmv2.TMMConfig
import com.welvavex.unity.bringWindowToFront
import java.awt.Desktop
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * This path segment is used both as the server context and in the callback URL, so the two always
 * match.
 */
const val MOBILE_SCHEME = "trimbleunitymobile"

/**
 * The callback URL and the server bind both use this port, and server creation fails if another
 * process already holds it.
 */
private const val TMM_CALLBACK_PORT = 62206
/**
 * Kept so that a new registration call can cancel the previous one.
 */
private var serverJob: Job? = null
private var server: HttpServer? = null

private fun info(message: String) {
    LogUtils.i(message)
}

private fun warn(message: String) {
    LogUtils.w(message)
}

/**
 * Returns at once; the outcome is only logged and applied to TMMClient, never returned.
 */
fun tmmRegister(applicationId: String) {
    serverJob?.cancel() // Cancel any existing server job before starting a new one.
    serverJob = null

    serverJob = CoroutineScope(Dispatchers.IO).launch {
        launch {
            // Suspends until the handler resumes it; if the job is cancelled first, the server is
            // stopped so the port is released.
            val callbackSuccess = suspendCancellableCoroutine<Boolean> { continuation ->
                continuation.invokeOnCancellation { server?.stop(0) }
                startSunHttpServer(TMM_CALLBACK_PORT) { params ->
                    val registrationResult = params["registrationResult"]
                    val status = params["status"]
                    val message = params["message"]

                    // Both checks must pass; for example, status "success" with registrationResult
                    // "NoNetwork" goes to the failure branch.
                    val res = if (status == "success" && registrationResult == "OK") {
                        info("TMM: Registering application with Welvavex Mobile Manager successful, checking for apiPort.")
                        // An absent or non-numeric value becomes null and leads to the
                        // missing-port branch.
                        val locationV2Port = params["locationV2Port"]?.toIntOrNull()
                        val apiPort = params["apiPort"]?.toIntOrNull()

                        if (apiPort != null && locationV2Port != null) {
                            info("TMM: Registering application with Welvavex Mobile Manager successful: apiPort: " + apiPort + " locationV2Port: " + locationV2Port + ".")

                            // The config is set before connect() so the connection uses the
                            // received ports.
                            TMMClient.config =
                                TMMConfig(
                                    apiPort = apiPort,
                                    locationV2Port = locationV2Port
                                )
                            TMMClient.connect()
                            true
                        } else {
                            warn("TMM: apiPort or locationV2Port missing in successful registration response")
                            false
                        }
                    } else {
                        warn("TMM: Registration failed with status: $status, registrationResult: $registrationResult message: $message")
                        // The error code is only logged.
                        val errorCode = when (registrationResult) {
                            "NoNetwork" -> "WelvavexMobileManager.FAILED_TO_REGISTER_NO_NETWORK"
                            "Unauthorized" -> "WelvavexMobileManager.FAILED_TO_REGISTER_UNAUTHORIZED"
                            else -> "WelvavexMobileManager.FAILED_TO_REGISTER_UNKNOWN"
                        }
                        warn("TMM: Registration error code: $errorCode")
                        false
                    }

                    continuation.resume(res)
                }
            }
            // Runs after any callback, whether registration succeeded or failed.
            bringWindowToFront?.invoke()
        }

        if (Desktop.isDesktopSupported()) {
            // Encoding keeps the callback's ':' and '/' characters from mixing into the request
            // URL's own query.
            val encodedCallback = URLEncoder.encode("http://localhost:$TMM_CALLBACK_PORT/$MOBILE_SCHEME", "UTF-8")
            try {
                // Gives the child coroutine time to bind the server before the manager app can
                // call back.
                delay(5000L)
                Desktop.getDesktop()
                    .browse(URI("welvavexMobileManager://request/tmmRegister?applicationId=$applicationId&callback=$encodedCallback"))
            } catch (e: IOException) {
                // browse throws IOException when no handler can be launched for the URL.
                info("TMM: TMM enabled but TMM not installed.")
                // Cancels the whole job, so the waiting child's cancellation handler stops the
                // server.
                cancel()
            }
        }
    }
}

/**
 * Binds to the loopback address only, so only local processes can reach it.
 */
private fun startSunHttpServer(port: Int, handleRequest: (Map<String, String>) -> Unit) {
    info("TMM: Stopping existing server (if any) $server...")
    // Frees the port before binding again.
    server?.stop(0)
    info("TMM: Opening HttpServer to listen for registration response...")
    val newServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/$MOBILE_SCHEME") { exchange ->
            val query = exchange.requestURI.query.orEmpty()
            // Parts without '=' are dropped, and limit 2 keeps later '=' signs in the value; for
            // example, "a=b=c&x" gives a -> "b=c". Values are not URL-decoded, and a duplicate key
            // keeps its last value.
            val params = query.split("&")
                .filter { it.contains("=") }
                .associate { it.split("=", limit = 2).let { kv -> kv[0] to kv.getOrElse(1) { "" } } }
                .toMutableMap()
            info("TMM: Received callback parameters: $params")

            val response = """
                                   |<!DOCTYPE html>
                                   |<html>
                                   |<head>
                                   |   <script>
                                   |     window.close()
                                   |   </script>
                                   |</head>
                                   |<body>Registration complete, you may close this page.</body>
                                   |</html>
            """.trimMargin()

            val bytes = response.toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // Stops serving after the first callback, before handleRequest runs.
            stop(0)
            handleRequest(params)
        }
        start()
    }
    // Stored so that a later call or a cancellation can stop it.
    server = newServer
}
