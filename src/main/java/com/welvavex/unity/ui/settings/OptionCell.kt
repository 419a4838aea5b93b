/*
 * Renders each settings sub-item in a JavaFX list as one of three graphics, chosen by the item's
 * cell type: a toggle row backed by a boolean preference, a title and summary row that forwards
 * clicks, or a GPS receiver panel showing connection status and action buttons. updateItem
 * refreshes refreshable items and then builds a fresh graphic on every call. Each builder sets the
 * cell's disabled state from an optional enabling preference. Toggle changes go through
 * applyBooleanChange, which notifies the item's listener, rereads the stored value to relabel the
 * row and then calls the item's click. Every built node clears the list selection on mouse
 * release.
 */
package com.welvavex.unity.ui.settings

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXToggleButton
import com.welvavex.common.Platform
import com.welvavex.common.location.PositioningConfigUtils
import com.welvavex.common.model.location.Device
import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.common.util.PrefUtils
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.unity.R
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.receiver.FxTPSDKManager
import com.welvavex.unity.receiver.isNotExternalReceiver
import com.welvavex.unity.receiver.states.connection.Connected
import com.welvavex.unity.receiver.states.connection.Connecting
import com.welvavex.unity.receiver.states.connection.Disconnected
import com.welvavex.unity.receiver.states.connection.Disconnecting
import com.welvavex.unity.receiver.states.connection.LinkDown
import com.welvavex.unity.receiver.states.connection.Unknown
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.ui.receiver.ReceiverListDialog
import com.welvavex.unity.ui.receiver.SubscriptionListDialog
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import kotlin.NoWhenBranchMatchedException

class OptionCell : JFXListCell<SettingsSubItem>() {

    override fun updateItem(option: SettingsSubItem?, empty: Boolean) {
        super.updateItem(option, empty)

        // Refresh happens before the empty check, so a refreshable item is refreshed on each
        // updateItem call, including when a reused cell is handed the same item again.
        if (option != null && option.isRefreshable) {
            option.refresh()
        }

        if (empty) {
            graphic = null
        } else {
            // Content is drawn only through the graphic. Disabled is reset first because a reused
            // cell may still be disabled from its previous item, and the builders below may
            // disable it again.
            text = ""
            setDisabled(false)
            if (option != null) {
                graphic = when (option.type) {
                    SettingsSubItem.CellType.SWITCH_CELL -> makeBooleanNode(option)
                    SettingsSubItem.CellType.TEXT_CELL -> makeTextNode(option)
                    SettingsSubItem.CellType.GPS_RECEIVER_CELL -> {
                        when {
                            // The receiver panel is built only on Windows; on other platforms the
                            // same cell type falls back to the plain text row.
                            Platform.isWindows() -> makeGPSReceiverNode()
                            else -> makeTextNode(option)
                        }
                    }
                    // An item with no type is shown as a text row.
                    null -> makeTextNode(option)
                }
            }
        }
    }

    private fun makeBooleanNode(option: SettingsSubItem): Node {
        var prefIsAvailable = true
        // When the enabling preference has never been stored it reads as false here, so the toggle
        // row starts disabled; makeTextNode uses true for the same case.
        if (option.enablingPref != null) {
            prefIsAvailable = PrefUtils.getInstance()
                .getBooleanPref(
                    option.enablingPref.toString(),
                    false
                )
        }

        setDisabled(!prefIsAvailable)

        // The item's defaultValue must be a Boolean for toggle rows, otherwise this cast throws.
        val currentVal = PrefUtils.getInstance().getBooleanPref(option.key.toString(), option.defaultValue as Boolean)

        val textColumn = BorderPane()

        val onOff = Label().apply {
            text = if (currentVal) {
                "On"
            } else {
                "Off"
            }
            styleClass.add("subhead")
        }

        VBox().apply {
            children.addAll(
                Label().apply {
                    text = option.title
                    styleClass.add("title")
                },
                onOff
            )
            textColumn.left = this
        }

        // lateinit lets the action lambda refer to the toggle that is still being built in the
        // same expression.
        lateinit var toggle: JFXToggleButton
        toggle = JFXToggleButton().apply {
            isMnemonicParsing = false
            setOnAction { applyBooleanChange(option, toggle, onOff) }
            isSelected = currentVal
        }
        textColumn.right = toggle
        textColumn.setOnMouseClicked {
            // Only a primary click without movement since the press flips the toggle. The flip is
            // applied through the same path as the toggle's own action, so the listener and label
            // stay in step.
            if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                toggle.isSelected = !toggle.isSelected
                applyBooleanChange(option, toggle, onOff)
            }
        }

        // Selecting index -1 clears the selection, so the row does not stay highlighted after a
        // click.
        textColumn.setOnMouseReleased { listView.selectionModel.select(-1) }

        return textColumn
    }

    private fun makeTextNode(option: SettingsSubItem): Node {
        var prefIsAvailable = true
        // Unlike toggle rows, a text row stays enabled when its enabling preference has never been
        // stored.
        if (option.enablingPref != null) {
            prefIsAvailable = PrefUtils.getInstance()
                .getBooleanPref(
                    option.enablingPref.toString(),
                    true
                )
        }

        setDisabled(!prefIsAvailable)

        return VBox().apply {
            children.addAll(
                Label().apply {
                    text = option.title
                    styleClass.add("title")
                },
                Label().apply {
                    text = option.summary
                    styleClass.add("subhead")
                }
            )
            setOnMouseClicked {
                if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                    // Only primary, still clicks invoke the item's own click handling; drags and
                    // other buttons are ignored.
                    option.click()
                }
            }
            setOnMouseReleased { listView.selectionModel.select(-1) }
        }
    }

    private fun makeGPSReceiverNode(): Node {
        // Declared ahead so the disconnect button's handler can rewrite the status text after the
        // label is built.
        lateinit var statusLabel: Label
        val connState = FxTPSDKManager.getInstance().receiverConnectionState
        val latestDevice: Device? = FxTPSDKManager.getInstance().getLatestDevice()
        val config: PositioningConfig? = PositioningConfigUtils.getInstance().getPositioningConfig()
        val deviceName = latestDevice?.name ?: ""

        val textColumn = VBox().apply {
            Label().apply {
                text = getText(R.string.pr_gps_receiver)
                styleClass.add("title")
            }.also {
                children.add(it)
            }
            Label().apply {
                // The configuration check comes first and overrides any connection state. For
                // example, with an external-receiver config, state Connected and a device named
                // R1, this reads "Connected to R1". Unknown always shows "Disconnected", and any
                // other state throws.
                text = when {
                    config == null || config.isNotExternalReceiver() -> "Select a Positioning Config"
                    connState is Disconnected -> if (latestDevice != null) "Disconnected from $deviceName" else "Disconnected"
                    connState is Connected -> if (latestDevice != null) "Connected to $deviceName" else "Connected"
                    connState is LinkDown -> if (latestDevice != null) "Link Down for $deviceName" else "Link Down"
                    connState is Connecting -> if (latestDevice != null) "Connecting to $deviceName" else "Connecting"
                    connState is Disconnecting -> if (latestDevice != null) "Disconnecting from $deviceName" else "Disconnecting"
                    connState is Unknown -> "Disconnected"
                    else -> {
                        throw NoWhenBranchMatchedException()
                    }
                }
                styleClass.add("subhead")
            }.also { _label ->
                statusLabel = _label
                children.add(_label)
            }
        }

        HBox().apply {
            // Uses the same condition as the first status branch, so the buttons are absent
            // exactly when the status asks for a positioning config.
            val isHidden = config == null || config.isNotExternalReceiver()
            // Receiver controls are only shown for an external receiver configuration
            if (!isHidden) {
                when {
                    connState is Disconnected -> {
                        RaisedButton().apply {
                            text = getText(R.string.connect_to_receiver).toUpperCase()
                            // Connecting is only offered once a latest device is known. The action
                            // asks the global location listener, obtained with getInstance(true),
                            // to reset.
                            setDisable(isHidden || FxTPSDKManager.getInstance().getLatestDevice() == null)
                            setOnAction {
                                FxGlobalLocationListener.getInstance(true)
                                    .reset(null)
                            }
                        }.also {
                            children.add(it)
                        }
                    }
                    // Groups the active states under a single disconnect button, which stays
                    // disabled while already disconnecting.
                    connState is Connected || connState is Connecting || connState is LinkDown || connState == Disconnecting -> {
                        RaisedButton().apply {
                            text = getText(R.string.disconnect_from_receiver).toUpperCase()
                            setDisable(isHidden || connState is Disconnecting)
                            setOnAction {
                                // The label and button update at once, before beginDisconnect
                                // runs, so the row shows the disconnecting state until it is
                                // rebuilt. The device name is the one captured when the panel was
                                // built.
                                statusLabel.text = if (latestDevice != null) "Disconnecting from $deviceName" else "Disconnecting"
                                setDisable(true)
                                FxTPSDKManager.getInstance().beginDisconnect()
                            }
                        }.also {
                            children.add(it)
                        }
                    }
                }
                RaisedButton().apply {
                    text = getText(R.string.select_receiver).toUpperCase()
                    // Choosing a receiver is allowed only while disconnected. The dialog is opened
                    // through runLater, which defers it until after the current event handler
                    // returns.
                    setDisable(isHidden || connState !is Disconnected)
                    setOnAction {
                        javafx.application.Platform.runLater {
                            ReceiverListDialog().show()
                        }
                    }
                }.also {
                    children.add(it)
                }
                RaisedButton().apply {
                    text = getText(R.string.settings).toUpperCase()
                    // Subscription settings are offered only while connected, and that dialog is
                    // deferred the same way.
                    setDisable(isHidden || connState !is Connected)
                    setOnAction {
                        javafx.application.Platform.runLater {
                            SubscriptionListDialog().show()
                        }
                    }
                }.also {
                    children.add(it)
                }
            }
        }.also {
            textColumn.children.add(it)
        }

        return textColumn.apply {
            setOnMouseReleased {
                listView.selectionModel.select(-1)
            }
        }
    }

    /**
     * The listener is notified with the toggle's new state. The label is then set from the
     * preference as stored after the listener ran, not from the toggle. If the listener stored
     * true, the label reads "On". Without a listener, nothing is notified and the label keeps its
     * old text.
     */
    private fun applyBooleanChange(option: SettingsSubItem, toggle: JFXToggleButton, onOff: Label) {
        val listener = option.settingsChangeListener
        if (listener != null) {
            listener.onSettingsPreferenceChanged(
                    option,
                    toggle.isSelected
            )
            val newState = PrefUtils.getInstance().getBooleanPref(option.key.toString(), option.defaultValue as Boolean)

            onOff.text = if (newState) {
                "On"
            } else {
                "Off"
            }
        }

        // The item's click runs whether or not a listener exists.
        option.click()
    }
}
