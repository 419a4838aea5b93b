/*
 * Builds a scrolling JavaFX panel that shows GNSS receiver status and keeps it current from two
 * kinds of input. Positions arrive through a callback registered with FxGlobalLocationListener.
 * Connection, power and correction events arrive through three FxTPSDKManager channels, each read
 * by its own coroutine. A fourth coroutine ticks every second to refresh the elapsed-time labels.
 * The constructor builds the node tree and assigns every label field. After that, onCreate must
 * run to register the callback and start the jobs, and onDestroy undoes both. Label writes are
 * posted with Platform.runLater, and the two nanosecond timestamp fields are shared between the FX
 * thread and the timer coroutine.
 */
package com.welvavex.unity.ui.receiver

import com.welvavex.common.location.PositioningConfigUtils
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.model.location.ConnectionType
import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.location.LocationCallback
import com.welvavex.unity.location.BaseTPSDKManager
import com.welvavex.unity.receiver.FxTPSDKManager
import com.welvavex.unity.receiver.isExternalReceiver
import com.welvavex.unity.receiver.isNotExternalReceiver
import com.welvavex.unity.receiver.states.connection.Connected
import com.welvavex.unity.receiver.states.connection.Connecting
import com.welvavex.unity.receiver.states.connection.Disconnected
import com.welvavex.unity.receiver.states.connection.Disconnecting
import com.welvavex.unity.receiver.states.connection.LinkDown
import com.welvavex.unity.receiver.states.connection.Unknown
import com.welvavex.unity.receiver.states.power.InternalBattery
import com.welvavex.unity.receiver.states.power.RadioBattery
import com.welvavex.util.arcgis.FxPositionMetaData
import java.text.NumberFormat
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The dialog is used only by the dismiss button, which calls close on it.
 */
class LocationStatusPage(private val dialog: LocationStatusDialog) {
    /**
     * Assigned in init to a BorderPane with a title on top, the field list in the center and a
     * dismiss button at the bottom.
     */
    lateinit var root: Node

    /**
     * The timer coroutine waits this long between refreshes of the connection-time and
     * last-correction labels.
     */
    private val UPDATE_TIMES_INTERVAL_MILLIS: Long = 1000

//    connection
    private lateinit var receiverLabel: Label
    /**
     * Every lateinit label is assigned inside init, before the constructor returns, so the update
     * methods never see one uninitialised.
     */
    private lateinit var batteryLevelLabel: Label

//    position
    private lateinit var numOfSatellitesLabel: Label
    private lateinit var fixTypeLabel: Label
    private lateinit var latitudeLabel: Label
    private lateinit var longitudeLabel: Label
    private lateinit var heightAboveEllipsoidLabel: Label
    private lateinit var altitudeMslLabel: Label
    private lateinit var verticalAccuracyLabel: Label
    private lateinit var horizontalAccuracyLabel: Label
    private lateinit var tiltLabel: Label
    private lateinit var tiltXLabel: Label
    private lateinit var tiltYLabel: Label

//    rtk correction
    private lateinit var rtkStatusLabel: Label
    private lateinit var lastCorrectionLabel: Label
    private lateinit var connectionTimeLabel: Label
    private lateinit var dataReceivedLabel: Label
    /**
     * Holds the System.nanoTime value at which the last correction is taken to have arrived; 0
     * means none and hides the last-correction label. It is written in FX-thread runnables and
     * read by the timer coroutine.
     */
    private var lastCorrectionNanos: Long = 0
    /**
     * Set from each correction event's startNanos and compared against System.nanoTime by the
     * timer; 0 hides the connection-time label. clear does not reset it.
     */
    private var connectionNanos: Long = 0

    /**
     * The job references are kept so onDestroy can cancel them; each is null until
     * launchChannelJobs runs and again after onDestroy.
     */
    var receiverConnectionJob: Job? = null
    var powerSourceJob: Job? = null
    var correctionStatusJob: Job? = null
    var updateTimerJob: Job? = null

    /**
     * Forwards every position to onLocationChanged on the FX thread and ignores status text.
     */
    private val callback = object : LocationCallback<FxPositionMetaData> {
        override fun onStatusTextChanged(statusText: String?) {}

        override fun onLocationChanged(positionMetaData: FxPositionMetaData?) {
            Platform.runLater {
                this@LocationStatusPage.onLocationChanged(positionMetaData)
            }
        }
    }

    /**
     * For each field, a key label is added and then its value label, so the child order of the
     * VBox is the on-screen order. Each value label is stored in its field before being added so
     * the update methods can reach it.
     */
    init {
        root = BorderPane().apply {
            prefWidth = 500.0
            top = Label().apply {
                setTextId(R.string.gnss_status)
                font = Font.font(24.0)
                padding = EdgeInsets.all(4.0)
                BorderPane.setAlignment(this, Alignment.center)
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0))
            }

            // Fixed preferred height; the vertical bar appears only when the field list is taller.
            center = ScrollPane().apply {
                prefHeight = 600.0
                vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED

                content = VBox().apply {
//                    connection
                    children += makeKeyLabel(R.string.receiver)
                    receiverLabel = makeValueLabel()
                    children += receiverLabel

                    children += makeKeyLabel(R.string.battery)
                    batteryLevelLabel = makeValueLabel()
                    children += batteryLevelLabel

                    children += makeKeyLabel(R.string.num_of_satellites)
                    numOfSatellitesLabel = makeValueLabel()
                    children += numOfSatellitesLabel

//                    position
                    children += makeHeader(R.string.position)
                    children += makeKeyLabel(R.string.fix_type)
                    fixTypeLabel = makeValueLabel()
                    children += fixTypeLabel

                    children += makeKeyLabel(R.string.latitude)
                    latitudeLabel = makeValueLabel()
                    children += latitudeLabel

                    children += makeKeyLabel(R.string.longitude)
                    longitudeLabel = makeValueLabel()
                    children += longitudeLabel

                    children += makeKeyLabel(R.string.height_above_ellipsoid)
                    heightAboveEllipsoidLabel = makeValueLabel()
                    children += heightAboveEllipsoidLabel

                    children += makeKeyLabel(R.string.altitude_msl)
                    altitudeMslLabel = makeValueLabel()
                    children += altitudeMslLabel

                    children += makeKeyLabel(R.string.vertical_accuracy)
                    verticalAccuracyLabel = makeValueLabel()
                    children += verticalAccuracyLabel

                    children += makeKeyLabel(R.string.horizontal_accuracy)
                    horizontalAccuracyLabel = makeValueLabel()
                    children += horizontalAccuracyLabel

                    children += makeKeyLabel(R.string.tilt)
                    tiltLabel = makeValueLabel()
                    children += tiltLabel

                    children += makeKeyLabel(R.string.tilt_x)
                    tiltXLabel = makeValueLabel()
                    children += tiltXLabel

                    children += makeKeyLabel(R.string.tilt_y)
                    tiltYLabel = makeValueLabel()
                    children += tiltYLabel

//                    rtk correction status
                    children += makeHeader(R.string.real_time_correction_status)
                    children += makeKeyLabel(R.string.rtk_status)
                    rtkStatusLabel = makeValueLabel()
                    children += rtkStatusLabel

                    children += makeKeyLabel(R.string.last_correction)
                    lastCorrectionLabel = makeValueLabel()
                    children += lastCorrectionLabel

                    children += makeKeyLabel(R.string.connection_time)
                    connectionTimeLabel = makeValueLabel()
                    children += connectionTimeLabel

                    children += makeKeyLabel(R.string.data_received)
                    dataReceivedLabel = makeValueLabel()
                    children += dataReceivedLabel
                }
            }

            bottom = HBox().apply {
                alignment = Alignment.center
                // The button only closes the dialog; it does not call onDestroy itself.
                children.addAll(RaisedButton().apply {
                    setTextId(R.string.dismiss)
                    padding = EdgeInsets.all(8.0)
                    onAction = EventHandler {
                        dialog.close()
                    }

                    HBox.setMargin(this, EdgeInsets.all(8.0))
                })
            }
        }
    }

    /**
     * clear, the callback registration and the job launch happen in that order. The first two are
     * only queued on the FX thread, while the jobs start right away.
     */
    fun onCreate() {
//        initialize values
        clear()

//        register callbacks/listeners
        Platform.runLater {
            // If getInstance returns null, no callback is registered and only the channel jobs
            // update the page.
            FxGlobalLocationListener.getInstance(true)?.registerCallback(callback)
        }

        launchChannelJobs()
    }

    /**
     * Unregistering is queued on the FX thread, but the jobs are cancelled at once. Nulling the
     * references leaves the page ready for another onCreate.
     */
    fun onDestroy() {
        Platform.runLater {
            FxGlobalLocationListener.getInstance(true)?.unregisterCallback(callback)
        }

        // cancel jobs
        receiverConnectionJob?.cancel()
        powerSourceJob?.cancel()
        correctionStatusJob?.cancel()
        updateTimerJob?.cancel()

        receiverConnectionJob = null
        powerSourceJob = null
        correctionStatusJob = null
        updateTimerJob = null
    }

    /**
     * Shows a position only when its source matches the configured receiver. Otherwise it blanks
     * the page. For example, source "Windows_Location" with no config, or with a non-external
     * config, displays. A source containing "FX_External_TMM_" displays through the third branch
     * when the config's connection category is TMM, even if isExternalReceiver is false.
     */
    private fun onLocationChanged(positionMetaData: FxPositionMetaData?) {
        if (positionMetaData != null) {
            var displayGnssInfo = false
            val positioningConfig: PositioningConfig? = PositioningConfigUtils.getInstance().positioningConfig

            if (positionMetaData.source == "Windows_Location" &&
                (positioningConfig == null || positioningConfig.isNotExternalReceiver())) {
                displayGnssInfo = true

            } else if (positionMetaData.source.contains("FX_External_") &&
                positioningConfig != null && positioningConfig.isExternalReceiver()) {
                displayGnssInfo = true

            } else if (positionMetaData.source.contains("FX_External_TMM_") &&
                positioningConfig?.connectionType?.category == ConnectionType.Category.TMM) {
                displayGnssInfo = true
            }

            if (displayGnssInfo) {
                // Already on the FX thread through the callback, so this queues a second runnable.
                // The label writes land after the current one finishes.
                Platform.runLater {

//                    connection
                    receiverLabel.text = positionMetaData.source
                    numOfSatellitesLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.satellites)
                    batteryLevelLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.battery)

//                    position
                    fixTypeLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.fixType)
                    latitudeLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.y)
                    longitudeLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.x)
                    heightAboveEllipsoidLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.hae)
                    altitudeMslLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.hamsl)
                    verticalAccuracyLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.verticalAccuracy)
                    horizontalAccuracyLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.horizontalAccuracy)
                    tiltLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.tilt)
                    tiltXLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.tiltX)
                    tiltYLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.tiltY)

//                    rtk correction
                    rtkStatusLabel.text = positionMetaData.getDisplayValue(BasePositionMetaData.Field.rtkStatus)

                    // correction age is in milliseconds
                    lastCorrectionNanos = if (positionMetaData.correctionAge == null) {
                        0
                    } else {
                        System.nanoTime() - (positionMetaData.correctionAge!! * 1_000_000L)
                    }
                }
            } else {
                // clear also blanks the receiver, battery, connection-time and data labels, unlike
                // the null-position branch below.
                clear()
            }
        }

        // A null position blanks only the position and correction fields. It leaves the receiver,
        // battery, connection-time and data-received labels as they were.
        if (positionMetaData == null) {
            println("LocationStatusDialog: positionMetaData is NULL!")
            Platform.runLater {
                numOfSatellitesLabel.text = ""
                fixTypeLabel.text = ""
                latitudeLabel.text = ""
                longitudeLabel.text = ""
                heightAboveEllipsoidLabel.text = ""
                altitudeMslLabel.text = ""
                verticalAccuracyLabel.text = ""
                horizontalAccuracyLabel.text = ""
                tiltLabel.text = ""
                tiltXLabel.text = ""
                tiltYLabel.text = ""
                rtkStatusLabel.text = ""
                lastCorrectionLabel.text = ""
                lastCorrectionNanos = 0
            }
        }
    }

    /**
     * Everything runs in one queued runnable, so callers posting later runnables see their text
     * applied after the blanking. lastCorrectionNanos is reset here, but connectionNanos is kept,
     * so the connection time can reappear while the receiver stays connected.
     */
    private fun clear() {
        Platform.runLater {
            //                    connection
            receiverLabel.text = ""
            batteryLevelLabel.text = ""
            connectionTimeLabel.text = ""
            dataReceivedLabel.text = ""
            numOfSatellitesLabel.text = ""

//                    position
            fixTypeLabel.text = ""
            latitudeLabel.text = ""
            longitudeLabel.text = ""
            heightAboveEllipsoidLabel.text = ""
            altitudeMslLabel.text = ""
            verticalAccuracyLabel.text = ""
            horizontalAccuracyLabel.text = ""
            tiltLabel.text = ""
            tiltXLabel.text = ""
            tiltYLabel.text = ""

//                    rtk correction
            rtkStatusLabel.text = ""
            lastCorrectionLabel.text = ""
            lastCorrectionNanos = 0
        }
    }

    /**
     * Each job runs in GlobalScope until cancelled or until its channel closes. consumeEach
     * cancels the channel it reads when its loop ends, including when the job is cancelled.
     */
    private fun launchChannelJobs() {
        receiverConnectionJob = GlobalScope.launch {
            FxTPSDKManager.receiverConnectionChannel
                    .consumeEach { connectionState ->
                        val fxTpSdkManager = FxTPSDKManager.getInstance()
                        val device = fxTpSdkManager.getLatestDevice()
                        val deviceName = device?.name ?: ""

                        // clear() posts its own runnable, so it is called before the label's
                        // runnable is posted and does not blank the message that follows.
                        if (connectionState == Disconnected) {
                            clear()
                        }

                        Platform.runLater {
                            // The when covers each connection state. Unknown always reads
                            // "Disconnected", and the other states add the device name only when a
                            // device exists.
                            receiverLabel.text = when (connectionState) {
                                is Disconnected -> if (device != null) "Disconnected from $deviceName" else "Disconnected"
                                is Connected -> if (device != null) "Connected to $deviceName" else "Connected"
                                is LinkDown -> if (device != null) "Link Down for $deviceName" else "Link Down"
                                is Connecting -> if (device != null) "Connecting to $deviceName" else "Connecting"
                                is Disconnecting -> if (device != null) "Disconnecting from $deviceName" else "Disconnecting"
                                is Unknown -> "Disconnected"
                            }
                        }
                    }
        }

        powerSourceJob = GlobalScope.launch {
            FxTPSDKManager.powerSourceChannel
                    .consumeEach { powerSource ->
                        val level = when (powerSource) {
                            is InternalBattery -> powerSource.level
                            is RadioBattery -> powerSource.level
                            else -> 0
                        }

                        val sb = StringBuilder()
                        if (level >= 0) {
                            sb.append(NumberFormat.getPercentInstance().format(level / 100f))
                        }

                        Platform.runLater {
                            // The connection state is read when the runnable runs on the FX
                            // thread, not when the power event arrived.
                            val connectionState = FxTPSDKManager.getInstance().receiverConnectionState
                            batteryLevelLabel.text = if (connectionState is Disconnected) {
                                ""
                            } else {
                                sb.toString()
                            }
                        }
                    }
        }

        correctionStatusJob = GlobalScope.launch {
            FxTPSDKManager.correctionStatusChannel
                    .consumeEach { event ->
                        val connectionState = FxTPSDKManager.getInstance().receiverConnectionState

                        // The start time is recorded before the byte check, so even events with
                        // negative bytes restart the connection-time clock.
                        connectionNanos = event.startNanos

                        // A negative byte count leaves the data-received label showing its
                        // previous value.
                        if (event.bytes < 0) {
                            return@consumeEach
                        }

                        Platform.runLater {
                            dataReceivedLabel.text = if (connectionState is Disconnected) {
                                ""
                            } else {
                                // The byte count is turned into a size string by
                                // TextUtils.readableDataSize before being shown.
                                TextUtils.readableDataSize(event.bytes)
                            }
                        }
                    }
        }

        // The time strings are built on the coroutine from the timestamps as they stand at that
        // moment. The connected check and the nonzero checks then run on the FX thread, using the
        // timestamps as they stand when the runnable executes.
        updateTimerJob = GlobalScope.launch {
            while (isActive) {
                delay(UPDATE_TIMES_INTERVAL_MILLIS)
                val now = System.nanoTime()
                val connectionTimeString = BaseDateUtils.toTimeInPast(now, connectionNanos)
                val lastCorrectionTimeString = BaseDateUtils.toTimeInPast(now, lastCorrectionNanos)

                Platform.runLater {
                    // This uses BaseTPSDKManager.isConnected, while the channel jobs consult
                    // FxTPSDKManager.receiverConnectionState.
                    val isConnected = BaseTPSDKManager.getInstance().isConnected()
                    connectionTimeLabel.text = if (isConnected && connectionNanos > 0) {
                        connectionTimeString
                    } else {
                        ""
                    }

                    lastCorrectionLabel.text = if (isConnected && lastCorrectionNanos > 0) {
                        lastCorrectionTimeString
                    } else {
                        ""
                    }
                }
            }
        }
    }

    /**
     * Section heading: bold 18 pt with a second inset of 16 rather than the key label's 8, which
     * sets it apart from the field above.
     */
    private fun makeHeader(stringId: Int): Label {
        return Label().apply {
            setTextId(stringId)
            setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
            alignment = Alignment.centerLeft
            // An unbounded max width lets the label stretch across the VBox, so the centerLeft
            // alignment spans the whole row.
            maxWidth = Double.MAX_VALUE
            font = Font.font("Helvetica", FontWeight.BOLD, 18.0)

            VBox.setMargin(this, EdgeInsets.fromSTEB(8.0, 16.0, 8.0, 4.0))
        }
    }

    /**
     * Field name: bold 14 pt with a small last inset, so it sits close to its value label below.
     */
    private fun makeKeyLabel(stringId: Int): Label {
        return Label().apply {
            setTextId(stringId)
            setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
            alignment = Alignment.centerLeft
            maxWidth = java.lang.Double.MAX_VALUE
            font = Font.font("Helvetica", FontWeight.BOLD, 14.0)

            VBox.setMargin(this, EdgeInsets.fromSTEB(8.0, 8.0, 8.0, 2.0))
        }
    }

    /**
     * Field value: normal-weight 14 pt, empty by default. Its text is replaced only by the update
     * methods and clear.
     */
    private fun makeValueLabel(value: String = ""): Label {
        return Label().apply {
            text =  value
            setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
            alignment = Alignment.centerLeft
            maxWidth = java.lang.Double.MAX_VALUE
            font = Font.font("Helvetica", FontWeight.NORMAL, 14.0)
            
            VBox.setMargin(this, EdgeInsets.fromSTEB(8.0, 2.0, 8.0, 4.0))
        }
    }
}
