/*
 * Renders each Bluetooth device row as its name on the left and a checkbox on the right. A device
 * found in the last scan gets " (Detected)" appended, so a detected device named R1 shows "R1
 * (Detected)". The box is ticked when the device's address matches the SDK manager's latest
 * device. A checkbox action or a still primary click calls onAction, which hands the device to the
 * callback and refreshes the list so the ticks are recomputed.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.welvavex.unity.location.BluetoothDevice
import com.welvavex.unity.receiver.FxTPSDKManager
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox

class ReceiverCell(
    private val onItemSelected: (BluetoothDevice) -> Unit
) : JFXListCell<BluetoothDevice>() {

    override fun updateItem(bluetoothDevice: BluetoothDevice?, empty: Boolean) {
        super.updateItem(bluetoothDevice, empty)
        when (empty) {
            // Reused cells that become empty lose their graphic so a stale device is not shown.
            true -> graphic = null
            false -> {
                text = ""
                graphic = BorderPane().apply {
                    left = VBox().apply {
                        children.addAll(
                            Label().apply {
                                text = bluetoothDevice!!.name + (if (bluetoothDevice.detectedInLastScan!!) " (Detected)" else "")
                                styleClass.add("subhead")
                            }
                        )
                    }
                    right = JFXCheckBox().apply {
                        // The safe call yields null when the manager has no latest device, and
                        // that null is then compared with this device's address.
                        isSelected = bluetoothDevice!!.address == FxTPSDKManager.getInstance().getLatestDevice()?.address
                        onAction = EventHandler<ActionEvent> {
                            this@ReceiverCell.onAction()
                        }
                        isMnemonicParsing = false
                    }
                    // Drag releases and non-primary buttons are ignored.
                    onMouseClicked = EventHandler<MouseEvent> { event ->
                        if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                            onAction()
                        }
                    }
                    // Clear the list selection so the row does not stay highlighted
                    onMouseReleased = EventHandler<MouseEvent> {
                        listView.selectionModel.select(-1)
                    }
                }
            }
        }
    }

    /**
     * The callback runs before the refresh, so the redraw sees whatever it changed.
     */
    fun onAction() {
        onItemSelected(item)
        listView.refresh()
    }
}
