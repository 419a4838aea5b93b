/*
 * Builds a JavaFX page that lists Bluetooth receivers and hands the chosen device to a selection
 * callback through each list cell. The list is first filled from stored Device records. On
 * Windows, onCreate starts a background scan that polls until it finishes, merges the scanned
 * devices with the stored ones, sorts them by name and pushes the result to the list on the JavaFX
 * thread. The Dismiss button cancels any running scan through onDestroy before closing the dialog.
 * The list sits in a companion field, so every instance shares it and each new page reassigns it.
 */
package com.welvavex.unity.ui.receiver

import com.jfoenix.controls.JFXListView
import com.welvavex.common.Platform
import com.welvavex.common.model.location.Device
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.location.BluetoothDevice
import com.welvavex.unity.location.FxLocationManager
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.util.Callback
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import javafx.application.Platform as JavafxPlatform

/**
 * onItemSelected is not called here; it is passed to every ReceiverCell that the list's cell
 * factory creates.
 */
class ReceiverListPage(val dialog: ReceiverListDialog, private val onItemSelected: (BluetoothDevice) -> Unit) {

    var root: Node

    var messageLabel: Label

    var retryButton: Button

    /**
     * Set by startBluetoothScan and cleared by onDestroy; it is null before any scan has started
     * and after cancellation.
     */
    var scanJob: Job? = null

    init {
        root = BorderPane().apply {
            this.prefWidth = 400.0

            top = VBox().apply {
                alignment = Alignment.center
                BorderPane.setMargin(this, EdgeInsets.symmetric(16.0))

                children.addAll(
                    Label().apply {
                        text = "Select a Receiver"
                        font = Font.font(20.0)
                        padding = EdgeInsets.all(4.0)
                    },
                    BorderPane().apply {
                        VBox.setMargin(this, EdgeInsets.symmetric(8.0))
                        // Invisible twin of the retry button, keeps the message label centered
                        left = RaisedButton().apply {
                            text = "Retry Scan"
                            padding = EdgeInsets.all(4.0)
                            isVisible = false
                            BorderPane.setMargin(this, EdgeInsets.only(16.0))
                        }
                        center = Label().apply {
                            messageLabel = this
                            font = Font.font(14.0)
                            alignment = Alignment.center
                            padding = EdgeInsets.all(4.0)
                        }

                        right = RaisedButton().apply {
                            retryButton = this
                            text = "Retry Scan"
                            padding = EdgeInsets.all(4.0)
                            isVisible = false
                            setOnAction {
                                startBluetoothScan()
                            }
                            BorderPane.setMargin(this, EdgeInsets.only(right = 16.0))
                        }
                    }
                )
            }

            center = JFXListView<BluetoothDevice>().apply {
                // Stores this list in the companion field so the scan coroutine can replace its
                // items once the scan completes.
                receiverList = this
                prefHeight = 400.0

                cellFactory = Callback {
                    ReceiverCell(onItemSelected)
                }
                // Stored devices with a blank name or address are dropped, because BluetoothDevice
                // receives them through the non-null assertions.
                items.setAll(
                    Device.findAll()
                        .filterNotNull()
                        .filter { !it.name.isNullOrBlank() && !it.address.isNullOrBlank() }
                        .map { BluetoothDevice(it.name!!, it.address!!) }
                )
            }

            bottom = HBox().apply {
                alignment = Alignment.center
                children.addAll(
                    RaisedButton().apply {
                        setTextId(R.string.dismiss)
                        padding = EdgeInsets.all(8.0)
                        setOnAction {
                            onDestroy()
                            dialog.close()
                        }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    }
                )
            }
        }
    }

    /**
     * Scanning starts only on Windows; elsewhere the page shows stored devices only, and the retry
     * button stays hidden.
     */
    fun onCreate() {
        if (Platform.isWindows()) {
            startBluetoothScan()
        }
    }

    fun onDestroy() {
        scanJob?.cancel()
        scanJob = null
    }

    /**
     * Label and button changes are posted with runLater so they run on the JavaFX thread, the same
     * way as the updates made at the end of the coroutine.
     */
    private fun startBluetoothScan() {
        JavafxPlatform.runLater {
            messageLabel.text = "Bluetooth Scanning..."
            retryButton.isVisible = false
        }
        // The job runs in GlobalScope, so it outlives the page unless onDestroy cancels it;
        // cancellation takes effect at the suspending delay call.
        scanJob = GlobalScope.launch {
            val locationManager = FxLocationManager()
            FxLocationManager.scanBluetoothDevices(locationManager)

            // Poll until the scan has finished
            while (!locationManager.isBluetoothDeviceScanCompleted) {
                delay(500L)
            }

            // Stored devices are read again after the scan, so they stay in the list even when the
            // scan did not detect them.
            val settingDevices = Device.findAll().filterNotNull()
                .filter { !it.name.isNullOrBlank() && !it.address.isNullOrBlank() }
                .map { BluetoothDevice(it.name!!, it.address!!) }

            // Scanned addresses are lowercased and stripped of colons
            val devices = FxLocationManager.bluetoothDevices
                .filter { !it.name.isNullOrBlank() && !it.address.isNullOrBlank() }
                .map {
                    // Scanned addresses are normalised, so "AA:BB:CC" becomes "aabbcc". The union
                    // drops an entry only when BluetoothDevice equality treats a scanned entry and
                    // a stored entry as equal.
                    BluetoothDevice(
                        it.name!!,
                        it.address!!.toLowerCase().replace(":", ""),
                        detectedInLastScan = true
                    )
                }.union(settingDevices).sortedBy { it.name }
            JavafxPlatform.runLater {
                messageLabel.text = "Bluetooth Scan Complete"
                retryButton.isVisible = true
                // setAll replaces the list contents, and refresh makes the existing cells redraw
                // with the new items.
                receiverList.items.setAll(devices)
                receiverList.refresh()
            }
        }
    }

    companion object {
        lateinit var receiverList: JFXListView<BluetoothDevice>
    }
}
