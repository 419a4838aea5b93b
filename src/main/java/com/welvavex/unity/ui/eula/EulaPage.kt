/*
 * Renders a EULA's HTML description inside a dialog and lets the user agree or disagree.
 * _buildNode lays out the parts: a header, a WebView with a loading label stacked over it, and a
 * button row. It stores the WebView, label and agree button in lateinit fields, so onCreate must
 * run after it. onCreate then loads the HTML, hides the label and enables the agree button.
 * Agreeing sends the eula to the server in a coroutine and posts an EULAAcceptedEvent marked
 * success or failure. Both buttons call hideAction.
 */
package com.welvavex.unity.ui.eula

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.Eula
import com.welvavex.unity.eula.EULAAcceptedEvent
import com.welvavex.unity.eula.ResponseEvent
import com.welvavex.util.android.ws.HttpWebServiceTask
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.text.Font
import javafx.scene.web.WebView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.springframework.web.client.RestClientException

/**
 * hideAction closes the hosting dialog; eula supplies the HTML shown and is the object sent back
 * when the user accepts.
 */
class EulaPage(val hideAction: () -> Unit, val eula: Eula) : Screen() {
    /**
     * These fields are assigned only while _buildNode runs; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView
    private lateinit var statusLabel: Label
    private lateinit var agreeButton: Button

    override fun onCreate() {
        // Deferred to the JavaFX thread, which is where WebEngine must be used.
        Platform.runLater {
            // With a null description nothing changes: the loading label stays visible and agree
            // stays disabled, so disagree is the only way out.
            eula?.description?.let { htmlText ->
                webView.engine?.loadContent(htmlText)
                statusLabel?.isVisible = false
                agreeButton?.isDisable = false
            }
        }
    }

    override fun _buildNode(context: BuildContext): Node = BorderPane().apply {
        setPrefWidth(600.0)
        Label().apply {
            setTextId(R.string.eula_header)
            font = Font.font(24.0)
            padding = EdgeInsets.all(8.0)
            BorderPane.setAlignment(this, Alignment.center)
            BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
        }.also { label ->
            setTop(label)
        }
        StackPane().apply {
            prefHeight = 400.0
            WebView().apply {
                webView = this
                // Applies the classpath stylesheet /css/webview-style.css to every page this
                // engine renders.
                engine.userStyleSheetLocation = NavigatorState::class.java.getResource("/css/webview-style.css").toExternalForm()
            }.also { webView ->
                statusLabel = Label().apply {
                    setTextId(R.string.eula_loading)
                    setBackgroundColor(Colors.white)
                    padding = EdgeInsets.symmetric(8.0)
                }.also { label ->
                    children.addAll(webView, label)
                }
            }
        }.also { stackPane ->
            setCenter(stackPane)
        }

        HBox().apply {
            alignment = Alignment.center
            children.addAll(
                    RaisedButton().apply {
                        setTextId(R.string.eula_disagree)
                        padding = EdgeInsets.all(8.0)
                        // Disagreeing only closes the dialog; no request is made and no event is
                        // posted.
                        setOnAction {
                            hideAction()
                        }
                    }.also { button ->
                        HBox.setMargin(button, EdgeInsets.all(8.0))
                    },
                    RaisedButton().apply {
                        agreeButton = this
                        setTextId(R.string.eula_agree)
                        padding = EdgeInsets.all(8.0)
                        // Stays disabled until onCreate has loaded a non-null description.
                        isDisable = true
                        setOnAction {
                            statusLabel.setTextId(R.string.eula_accept_progress)
                            // Update the server
                            GlobalScope.launch {
                                try {
                                    val serverHost = State.getInstance().getDataServerUrl()
                                    val restTemplate = HttpWebServiceTask.getRestTemplate()
                                    // The accepted eula is wrapped in a one-element EulaList and
                                    // sent by HTTP PUT to useraccounts/eula under the data server
                                    // URL.
                                    restTemplate.put(serverHost + "useraccounts/eula", Eula.EulaList().apply { add(eula) })
                                    // The outcome is reported only through this non-sticky event,
                                    // so only subscribers already registered receive it.
                                    EventBus.getDefault().post(EULAAcceptedEvent(ResponseEvent.ResponseStatus.SUCCESS))
                                } catch (rce: RestClientException) {
                                    EventBus.getDefault().post(EULAAcceptedEvent(ResponseEvent.ResponseStatus.FAILURE))
                                    rce.printStackTrace()
                                }
                            }
                            // This runs right after launching the coroutine, so the dialog closes
                            // without waiting for the PUT; the result arrives only through the
                            // event.
                            hideAction()
                        }
                    }.also { button ->
                        HBox.setMargin(button, EdgeInsets.all(8.0))
                    }
            )
        }.also { hbox ->
            setBottom(hbox)
        }
    }
}
