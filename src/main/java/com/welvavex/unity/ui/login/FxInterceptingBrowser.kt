package com.welvavex.unity.ui.login

import com.microsoft.alm.oauth2.useragent.AuthorizationException
import com.microsoft.alm.oauth2.useragent.AuthorizationResponse
import javafx.application.Platform
import javafx.scene.layout.Region
import javafx.scene.web.WebEngine
import javafx.scene.web.WebView
import java.net.URI
import java.util.concurrent.CompletableFuture

/**
 * A browser that opens an authorization endpoint and stops at the redirect address, handing the
 * redirect's query (code and state, or an error) back to the waiting caller.
 */
class FxInterceptingBrowser : Region() {
    private val webView = WebView()
    val webEngine: WebEngine = webView.engine
    private var response = CompletableFuture<String>()
    private var redirectUri = ""

    init {
        children.add(webView)
        webEngine.locationProperty().addListener { _, _, location ->
            if (redirectUri.isNotEmpty() && location != null && location.startsWith(redirectUri)) {
                response.complete(URI(location).rawQuery ?: "")
                webEngine.load(null)
            }
        }
    }

    override fun layoutChildren() {
        layoutInArea(webView, 0.0, 0.0, width, height, 0.0, javafx.geometry.HPos.CENTER, javafx.geometry.VPos.CENTER)
    }

    fun sendRequest(destinationUri: URI, redirectUri: URI) {
        this.redirectUri = redirectUri.toString()
        response = CompletableFuture()
        Platform.runLater { webEngine.load(destinationUri.toString()) }
    }

    /**
     * Blocks until the browser reaches the redirect address.
     */
    @Throws(AuthorizationException::class)
    fun waitForResponse(): AuthorizationResponse = AuthorizationResponse.fromString(response.get())
}
