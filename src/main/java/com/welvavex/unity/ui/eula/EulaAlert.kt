/*
 * Shows a dialog, owned by the navigator's stage, that loads the EULA list from the data server in
 * a background coroutine and displays the first entry in an EulaPage. The network call runs off
 * the JavaFX thread, and all widget changes are posted back with Platform.runLater. Any
 * RestClientException, including one raised for an empty list, is logged and turned into a sticky
 * authentication failure event, and no content is set.
 */
package com.welvavex.unity.ui.eula

import com.jfoenix.animation.alert.JFXAlertAnimation
import com.jfoenix.controls.JFXAlert
import com.microsoft.aad.adal4j.AuthenticationException
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.unity.State
import com.welvavex.unity.data.Eula
import com.welvavex.unity.ui.login.FxLoginManager
import com.welvavex.util.android.ws.HttpWebServiceTask
import javafx.application.Platform
import javafx.scene.Node
import javafx.stage.Modality
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.springframework.web.client.RestClientException

class EulaAlert : JFXAlert<Void>(NavigatorState.stage) {
    init {
        // The fetch starts as soon as the alert is constructed, so content can arrive after the
        // alert is already showing.
        GlobalScope.launch {
            try {
                val serverHost = State.getInstance().getDataServerUrl()
                val restTemplate = HttpWebServiceTask.getRestTemplate()
                val eulas = restTemplate.getForObject(serverHost + "eulas", Eula.EulaList::class.java) as Eula.EulaList
                // An empty list is rethrown as RestClientException so it follows the same logging
                // and failure-event path as a network error.
                val eula = try { eulas[0] } catch (e: IndexOutOfBoundsException) { throw RestClientException("The EULA list is empty", e) }

                Platform.runLater {
                    if (eula != null) {
                        val eulaPage = EulaPage({ hide() }, eula)
                        setContent(*arrayOf<Node>(eulaPage.buildNode(BuildContext())))
                        // onCreate runs after buildNode because it writes to the WebView, label
                        // and button that buildNode creates.
                        eulaPage.onCreate()

                        // Set a default modality and animation
                        if (!isShowing()) {
                            // JavaFX only allows initModality before a window is first shown,
                            // which is why it is guarded by isShowing.
                            initModality(Modality.NONE)
                        }
                        setAnimation(JFXAlertAnimation.BOTTOM_ANIMATION)
                        // Clicking outside does not close the dialog; only the page's buttons
                        // close it, through hide.
                        setOverlayClose(false)
                    }
                }
            } catch (rce: RestClientException) {
                LogUtils.i("EULA Error: ", rce)
                // Posted sticky so a subscriber that registers later still receives the failure.
                EventBus.getDefault().postSticky(FxLoginManager.AuthenticationEvent(AuthenticationException("EULAError: Unable to get the EULA"),
                        false, ""))
            }
        }


    }
}
