/*
 * Builds a JavaFX screen that lists the subscriptions reported by FxTPSDKManager and lets the user
 * install a subscription option code. The top area holds a title, a code field and an apply
 * button. The center list is filled from getSubscriptions when the node is built and refilled
 * after a successful install. The bottom button hands closing to hideAction. The install runs in a
 * GlobalScope coroutine, off the UI thread, and every control change is posted back through
 * Platform foreground.
 */
package com.welvavex.unity.ui.receiver

import android.widget.Toast
import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXTextField
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.receiver.FxTPSDKManager
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import welvavex.jssi.interfaces.subscriptions.ISubscription

class SubscriptionListPage(val hideAction: () -> Unit) : Screen() {

    companion object {
        /**
         * Shared by all instances and reassigned on each build, so the install callback refreshes
         * the list of the most recently built page. Reading it before any _buildNode call throws
         * UninitializedPropertyAccessException.
         */
        lateinit var listView: JFXListView<ISubscription>
    }

    override fun onCreate() {

    }

    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            prefWidth = 400.0

            // These are lateinit because the field's listener and the button's handler refer to
            // each other. Both are assigned inside their apply blocks, before the user can fire
            // any event.
            lateinit var optionCodeTextField: JFXTextField
            lateinit var applyCodeButton: RaisedButton

            top = VBox().apply {
                alignment = Alignment.center
                BorderPane.setMargin(this, EdgeInsets.symmetric(16.0))
                children.addAll(
                    Label().apply {
                        text = "Subscriptions"
                        font = Font.font(20.0)
                        padding = EdgeInsets.all(16.0)
                    },
                    JFXTextField().apply {
                        optionCodeTextField = this
                        promptText = "Enter Subscription Option Code"
                        addOnScreenKeyboardSupport()
                        // The apply button is only enabled while a code is entered
                        textProperty().addListener { _, _, new ->
                            applyCodeButton.setDisable(new.length == 0)
                        }
                        VBox.setMargin(this, EdgeInsets.symmetric(8.0, 16.0))
                    },
                    RaisedButton().apply {
                        applyCodeButton = this
                        setTextId(R.string.pr_dev_apply_rtx_subscription)
                        // Starts disabled because the field starts empty. Typing "A" makes the new
                        // length 1, so the listener enables the button, and deleting it again
                        // gives 0 and disables it.
                        setDisable(true)
                        padding = EdgeInsets.all(8.0)
                        setOnAction {
                            // Both controls are locked so the same code cannot be submitted twice
                            // while the install is in progress.
                            optionCodeTextField.setDisable(true)
                            applyCodeButton.setDisable(true)
                            GlobalScope.launch {
                                val optionCode = optionCodeTextField.text
                                // The first lambda is the success path and the trailing lambda is
                                // the failure path. On success the field is cleared, and that
                                // fires the text listener with length 0, so the apply button stays
                                // disabled. A toast is shown, and the list items are replaced with
                                // a fresh getSubscriptions result.
                                FxTPSDKManager.getInstance().installOptionCode(
                                    optionCode, {
                                        Platform.getInstance().foreground {
                                            optionCodeTextField.text = ""
                                        }
                                        Platform.getInstance().showToast(R.string.rtx_subscription_apply_option_successful, Toast.LENGTH_LONG)
                                        val subscriptions = FxTPSDKManager.getInstance().getSubscriptions()
                                        Platform.getInstance().foreground {
                                            listView.items.setAll(subscriptions)
                                        }
                                    }
                                ) {
                                    // On failure only the button is re-enabled, so the unchanged
                                    // code can be retried. The error value is logged together with
                                    // the code and shown in an error dialog.
                                    Platform.getInstance().foreground {
                                        applyCodeButton.setDisable(false)
                                    }
                                    LogUtils.w("Failed to apply option code: $it failed code: $optionCode")
                                    BaseUiUtils.getInstance().show(
                                        DialogArgs<Any>(
                                            Platform.getInstance().getString(R.string.rtx_subscription_apply_option_failed_title),
                                            Platform.getInstance().getString(R.string.rtx_subscription_apply_option_failed_detail, it)
                                        ).setError(true)
                                    )
                                }
                                // This is queued once installOptionCode returns, whatever the
                                // outcome, so the field becomes editable again.
                                Platform.getInstance().foreground {
                                    optionCodeTextField.setDisable(false)
                                }
                            }
                        }
                        VBox.setMargin(this, EdgeInsets.all(4.0))
                    }
                )
            }
            center = JFXListView<ISubscription>().apply {
                listView = this
                prefHeight = 400.0
                // Each row is rendered by a SubscriptionCell.
                setCellFactory {
                    SubscriptionCell()
                }
                // The initial fill runs synchronously while the node is being built.
                items.setAll(FxTPSDKManager.getInstance().getSubscriptions())
            }
            bottom = HBox().apply {
                alignment = Alignment.center
                children.addAll(
                    RaisedButton().apply {
                        setTextId(R.string.dismiss)
                        padding = EdgeInsets.all(8.0)
                        setOnAction {
                            // Closing is left to the caller through the constructor callback.
                            hideAction.invoke()
                        }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    }
                )
            }
        }
    }
}
