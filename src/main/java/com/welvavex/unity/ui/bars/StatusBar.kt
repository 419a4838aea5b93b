/*
 * Builds a JavaFX status strip that shows GNSS fix type, satellite count, accuracy readouts,
 * external receiver battery and sync status, and keeps it current from two feeds. The init block
 * assembles the node tree, capturing each label into a lateinit field from inside its apply block,
 * and creates a location callback that hands work to the FX thread. onCreate starts a coroutine
 * that reads the power source channel and registers the callback with the global location
 * listener. onDestroy undoes both steps, so the two calls are meant to be paired. updateSyncStatus
 * refreshes the right-hand button on demand.
 */
package com.welvavex.unity.ui.bars

import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.text
import com.welvavex.unity.R
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.location.LocationCallback
import com.welvavex.unity.receiver.FxTPSDKManager
import com.welvavex.unity.location.BaseTPSDKManager
import com.welvavex.unity.receiver.states.power.InternalBattery
import com.welvavex.unity.receiver.states.power.RadioBattery
import com.welvavex.unity.ui.receiver.LocationStatusDialog
import com.welvavex.util.FxUiUtils
import com.welvavex.util.arcgis.FxPositionMetaData

import java.text.NumberFormat

import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

class StatusBar {

    /**
     * Assigned once in init: a BorderPane with the location readouts on the left and the sync
     * button on the right.
     */
    lateinit var root: Node
    /**
     * Holds the receiver icon and the battery label, so both are shown or hidden together by
     * toggling this one box.
     */
    private lateinit var externalReceiverLabel: HBox
    private lateinit var batteryLevelLabel: Label
    private lateinit var fixTypeLabel: Label
    private lateinit var satellitesLabel: Label
    private lateinit var horizontalAccuracyLabel: Label
    private lateinit var verticalAccuracyLabel: Label
    private lateinit var tiltAccuracyLabel: Label
    private lateinit var syncStatusButton: RaisedButton

    /**
     * Kept as a field so the same instance passed to registerCallback in onCreate can be passed to
     * unregisterCallback in onDestroy.
     */
    private val locationCallback: LocationCallback<FxPositionMetaData>

    init {
        val statusBarTextStyle = "-fx-font-size: 14;-fx-text-fill: #252A2E;"

        root = BorderPane().apply {
            setBackgroundColor(Colors.statusBarColor)
            left = HBox().apply {
                padding = EdgeInsets.only(left = 16.0)

                externalReceiverLabel = HBox().apply {
                    alignment = Pos.CENTER_LEFT
                    children.addAll(
                        RaisedButton().apply {
                            minWidth = 20.0
                            prefWidth = 20.0
                            maxWidth = 20.0
                            graphic = ImageView(Image(imageUrl("status_external_receiver"))).apply {
                                fitWidth = 14.0
                                fitHeight = 14.0
                            }
                            contentDisplay = ContentDisplay.GRAPHIC_ONLY
                        },
                        Label().apply {
                            batteryLevelLabel = this
                            text = "---"
                            prefHeight = 36.0
                            style = statusBarTextStyle
                            padding = EdgeInsets.only(left = 0.0, right = 8.0)
                        }
                    )
                    // Binding managed to visible makes a hidden box take no layout space, so the
                    // row closes up instead of leaving a gap; the accuracy labels below use the
                    // same pattern.
                    managedProperty().bind(visibleProperty())
                    isVisible = false
                }

                children.addAll(
                    externalReceiverLabel,
                    Label().apply {
                        fixTypeLabel = this
                        text = "No GPS"
                        prefHeight = 36.0
                        style = statusBarTextStyle
                        padding = EdgeInsets.only(left = 8.0, right = 12.0)
                    },
                    HBox().apply {
                        alignment = Pos.CENTER_LEFT
                        children.addAll(
                            RaisedButton().apply {
                                minWidth = 28.0
                                prefWidth = 28.0
                                maxWidth = 28.0
                                graphic = ImageView(Image(imageUrl("status_satelite"))).apply {
                                    fitWidth = 20.0
                                    fitHeight = 20.0
                                }
                                contentDisplay = ContentDisplay.GRAPHIC_ONLY
                            },
                            Label().apply {
                                satellitesLabel = this
                                text = "NA"
                                prefHeight = 36.0
                                style = statusBarTextStyle
                                padding = EdgeInsets.only(left = 0.0, right = 8.0)
                            }
                        )
                    },
                    Label().apply {
                        horizontalAccuracyLabel = this
                        // Placeholder text only; the label stays hidden until the first non-null
                        // location replaces it.
                        text = "H: 5.0 m"
                        prefHeight = 36.0
                        style = statusBarTextStyle
                        padding = EdgeInsets.only(left = 8.0, right = 8.0)
                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    },
                    Label().apply {
                        verticalAccuracyLabel = this
                        text = "V: 10.0 m"
                        prefHeight = 36.0
                        style = statusBarTextStyle
                        padding = EdgeInsets.only(left = 8.0, right = 8.0)
                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    },
                    Label().apply {
                        tiltAccuracyLabel = this
                        text = "T: 10.0 m"
                        prefHeight = 36.0
                        style = "-fx-font-size: 14;"
                        padding = EdgeInsets.only(left = 8.0, right = 8.0)
                        managedProperty().bind(visibleProperty())
                        isVisible = false
                    }
                )

                // isStillSincePress ignores presses that turned into drags, so only a primary
                // click without mouse movement opens the dialog.
                setOnMouseClicked {
                    if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                        LocationStatusDialog().show()
                    }
                }
            }

            right = RaisedButton().apply {
                syncStatusButton = this
                // Read once at construction; later changes reach the button only through
                // updateSyncStatus.
                text = FxUiUtils.getInstance().getSyncStatusText()
                prefHeight = 36.0
                style = statusBarTextStyle
                padding = EdgeInsets.only(right = 16.0)
            }
        }

        locationCallback = object : LocationCallback<FxPositionMetaData> {
            override fun onStatusTextChanged(statusText: String?) { }
            override fun onLocationChanged(positionMetaData: FxPositionMetaData?) {
                // JavaFX nodes may only be changed on the FX application thread, so the update is
                // queued with runLater whatever thread delivers the location.
                Platform.runLater {
                    onLocationChangedCallback(positionMetaData)
                }
            }
        }
    }

    /**
     * Calling this again without onDestroy would launch a second consumer and overwrite
     * powerSourceJob, leaving only the newest job cancellable.
     */
    fun onCreate() {
        launchChannelJobs()
        FxGlobalLocationListener.getInstance(true)?.registerCallback(locationCallback)
    }

    /**
     * The job reference is cleared after cancelling, so a repeated onDestroy skips the cancel
     * through the safe call.
     */
    fun onDestroy() {
        FxGlobalLocationListener.getInstance(true)?.unregisterCallback(locationCallback)
        powerSourceJob?.cancel()
        powerSourceJob = null
    }

    fun updateSyncStatus() {
        Platform.runLater {
            syncStatusButton.text = FxUiUtils.getInstance().getSyncStatusText()
        }
    }

    /**
     * A non-null position fills every readout; null resets them to a "no GPS" state, and exactly
     * one of the two branches runs.
     */
    private fun onLocationChangedCallback(positionMetaData: FxPositionMetaData?) {
        if (positionMetaData != null) {
            // Visibility depends on the source prefix: a source such as "FX_External_A" shows the
            // receiver group, and any other source hides it.
            externalReceiverLabel.isVisible = positionMetaData.source.startsWith("FX_External_")
            fixTypeLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.fixType)
            batteryLevelLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.battery)
            satellitesLabel.text = if (positionMetaData.satellites == null) "NA" else positionMetaData.satellites.toString()
            horizontalAccuracyLabel.isVisible = true
            // A null display value is formatted with an empty string, so the label still shows its
            // prefix text.
            horizontalAccuracyLabel.text = text(R.string.status_bar_horizontal_accuracy, positionMetaData.getDisplayValue(BasePositionMetaData.Field.horizontalAccuracy) ?: "")
            // Shown only for a present, positive value: 0.0 hides it and 0.02 shows it; the text
            // is updated even while hidden.
            verticalAccuracyLabel.isVisible = positionMetaData.verticalAccuracy != null && positionMetaData.verticalAccuracy!! > 0
            verticalAccuracyLabel.text = text(R.string.status_bar_vertical_accuracy, positionMetaData.getDisplayValue(BasePositionMetaData.Field.verticalAccuracy) ?: "")
            tiltAccuracyLabel.isVisible = positionMetaData.tilt != null && positionMetaData.tilt!! > 0
            // With a null tilt the previous text is kept, though the label was just hidden.
            if (positionMetaData.tilt != null) {
                tiltAccuracyLabel.text = text(R.string.status_bar_tilt_accuracy, positionMetaData.getDisplayValue(BasePositionMetaData.Field.tilt))
            }
        }

        if (positionMetaData == null) {
            println("StatusBar: positionMetaData is NULL!")
            // Without a position, the receiver group follows the SDK connection state instead of
            // the source prefix.
            externalReceiverLabel.isVisible = BaseTPSDKManager.getInstance().isConnected()
            fixTypeLabel.text = getText(R.string.tpsdk_fix_type_gps_disabled)
            satellitesLabel.text = "NA"
            horizontalAccuracyLabel.text = ""
            horizontalAccuracyLabel.isVisible = false
            verticalAccuracyLabel.text = ""
            verticalAccuracyLabel.isVisible = false
            tiltAccuracyLabel.text = ""
            tiltAccuracyLabel.isVisible = false
        }
    }

    /**
     * Runs in GlobalScope, so it is not tied to the node tree and stops only when onDestroy
     * cancels powerSourceJob; ending consumeEach also cancels the channel it reads.
     */
    private fun launchChannelJobs() {
        powerSourceJob = GlobalScope.launch {
            FxTPSDKManager.powerSourceChannel.consumeEach {
                // Any other power source type maps to 0, which formats as a zero percentage rather
                // than a blank.
                val level = when (it) {
                    is InternalBattery -> it.level
                    is RadioBattery -> it.level
                    else -> 0
                }
                val sb = StringBuilder().apply {
                    // A negative level leaves the builder empty, giving a blank label; level 85
                    // becomes 0.85 and formats as "85%" in the default locale's percent style.
                    if (level >= 0) {
                        append(NumberFormat.getPercentInstance().format(level / 100.0f))
                    }
                }
                // The battery level is only shown while a receiver is not disconnected
                Platform.runLater {
                    // While no receiver is connected the label reads "---" whatever level arrived.
                    batteryLevelLabel.text = if (BaseTPSDKManager.getInstance().isConnected()) sb.toString() else "---"
                }
            }
        }
    }

    private fun imageUrl(imageName: String) = "Images/Status Toolbar.xcassets/$imageName.imageset/${imageName}@3x.png"
    /**
     * Nullable so onDestroy can clear it; it is set only by launchChannelJobs.
     */
    var powerSourceJob: Job? = null
}
