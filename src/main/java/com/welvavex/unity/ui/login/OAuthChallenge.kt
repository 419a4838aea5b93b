package com.welvavex.unity.ui.login

import com.sun.webkit.network.CookieManager
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.unity.ui.BaseUiUtils
import java.net.CookieHandler
import java.util.concurrent.CountDownLatch
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.MouseEvent
import javafx.scene.web.WebEngine
import javafx.scene.web.WebView
import javafx.stage.Modality
import javafx.stage.Stage

object OAuthChallenge {

    @Throws(Exception::class)
    fun getAuthorizationCode(authorizationUrl: String): String {
        // Filled on the FX thread and read only after the latch releases. The latch makes the
        // write visible to the waiting thread.
        val authorizationCodeReference = StringBuilder()
        val authorizationCodeLatch = CountDownLatch(1)

        // Oauth2 authentication needs its WebView, which must be created on FX main thread.
        Platform.getInstance().foreground(true) {
            val webView = WebView()
            val webEngine: WebEngine = webView.engine
            val stage = Stage()
            stage.initModality(Modality.APPLICATION_MODAL)
            stage.scene = Scene(webView, 600.0, 420.0)
            stage.title = "Login with ArcGIS"
            stage.isResizable = false
            stage.isAlwaysOnTop = true
            stage.show()

            // Registering event listener for mouse pressed events
            stage.addEventFilter(MouseEvent.MOUSE_PRESSED, EventHandler<MouseEvent> {
                val latch = authorizationCodeLatch
                // A click while the network is down releases the waiter with no code, so the
                // caller gets an empty string.
                if (!BaseNetworkUtils.getInstance().isNetworkOk) {
                    latch.countDown()
                    stage.close()
                    BaseUiUtils.getInstance().dismissProgress()
                    FxLoginManager().hideProgressAndShowErrorMessage(0, "")
                }
            })
            // Registering event listener for close request (closing the popup window)
            stage.setOnCloseRequest {
                authorizationCodeLatch.countDown()
            }
            // Use the WebKit cookie manager as the default cookie handler
            CookieHandler.setDefault(CookieManager());

            webEngine.load(authorizationUrl)
            webEngine.locationProperty().addListener { _, _, newValue ->
                if (newValue.contains("code=")) {
                    val authCodeBeginIndex = "code="
                    // Keeps the value after the first "code=" up to the next parameter. Example:
                    // "...?code=abc&state=x" gives "abc".
                    authorizationCodeReference.append(newValue.split(authCodeBeginIndex.toRegex())[1].substringBefore("&"))
                    authorizationCodeLatch.countDown()
                    stage.close()

                } else if (newValue.contains("error=")) {
                    authorizationCodeLatch.countDown()
                    stage.close()
                }
            }
        }
        // Blocks until a code arrives, an error page loads, the window is closed or a click finds
        // the network down.
        authorizationCodeLatch.await()

        // Empty unless a "code=" location was seen.
        return authorizationCodeReference.toString()
    }

}
