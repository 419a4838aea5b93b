/*
 * Shows the embedded browser page as a non-modal alert over the navigator stage and acts as the
 * OAuth user agent that returns the authorization code. The page receives hide as its close
 * action. requestAuthorizationCode blocks until the intercepting browser returns, so callers run
 * it off the FX thread, and hiding is queued back onto the FX thread.
 */
package com.welvavex.unity.ui.login

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.microsoft.alm.oauth2.useragent.AuthorizationException
import com.microsoft.alm.oauth2.useragent.AuthorizationResponse
import com.microsoft.alm.oauth2.useragent.UserAgent
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import java.net.URI
import javafx.application.Platform
import javafx.stage.Modality

class FxUserAgentDialog() : JFXAlert<Void>(NavigatorState.stage), UserAgent {
    var page = FxUserAgentPage(::hide)

    init {
        setContent(page.buildNode(BuildContext()))
        page.onCreate()
        initModality(Modality.NONE)
        setAnimation(JFXAlertAnimation.BOTTOM_ANIMATION)
        // Clicking the overlay does not close the alert, so an outside click cannot dismiss it
        // while the browser is still waiting.
        setOverlayClose(false)
    }

    @Throws(AuthorizationException::class)
    override fun requestAuthorizationCode(authorizationEndpoint: URI, redirectUri: URI): AuthorizationResponse {
        page.interceptingBrowser.sendRequest(authorizationEndpoint, redirectUri)
        val response = page.interceptingBrowser.waitForResponse()
        // The dialog is hidden on the FX thread.
        Platform.runLater { page.hideAction() }
        return response
    }
}
