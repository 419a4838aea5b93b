/*
 * Connects the app to an external GNSS receiver through a natively loaded driver, tracks the
 * receiver's connection state, and publishes connection, power-source and correction-data updates
 * on three conflated broadcast channels held in the companion object. Construction loads the
 * native libraries and the receiver driver. connectLastDevice compares the current positioning
 * configuration and its most recent device against receiverConnectionState, then connects,
 * reconnects or disconnects. connectToReceiver creates a sensor and starts a Bluetooth connect;
 * only after a successful connect does it set up power reporting, positioning, SBAS tracking and,
 * for non-SBAS primary corrections, a survey. Driver callbacks and GlobalScope coroutines all read
 * and write the shared fields receiverConnectionState, sensor, connectJob and
 * connectedWithPositioningConfig.
 */
package com.welvavex.unity.receiver

import android.widget.Toast
import com.welvavex.common.Platform
import com.welvavex.common.location.PositioningConfigUtils
import com.welvavex.common.model.location.CorrectionType
import com.welvavex.common.model.location.Device
import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.common.model.location.PositioningConfigDevice
import com.welvavex.common.util.LogUtils
import com.welvavex.tpsdk.events.NtripEvent
import com.welvavex.unity.location.BaseTPSDKManager
import com.welvavex.unity.receiver.states.connection.Connected
import com.welvavex.unity.receiver.states.connection.Connecting
import com.welvavex.unity.receiver.states.connection.Disconnected
import com.welvavex.unity.receiver.states.connection.Disconnecting
import com.welvavex.unity.receiver.states.connection.LinkDown
import com.welvavex.unity.receiver.states.connection.Unknown
import com.welvavex.unity.receiver.states.connection.ReceiverConnectionState
import com.welvavex.unity.receiver.states.connection.toReceiverConnectionState
import com.welvavex.unity.receiver.states.power.ReceiverPowerSource
import com.welvavex.unity.receiver.states.power.toReceiverPowerSource
import com.welvavex.unity.receiver.states.survey.Ending
import com.welvavex.unity.receiver.states.survey.Linkdown
import com.welvavex.unity.receiver.states.survey.NotRunning
import com.welvavex.unity.receiver.states.survey.Running
import com.welvavex.unity.receiver.states.survey.Starting
import com.welvavex.unity.receiver.states.survey.toReceiverSurveyState
import com.welvavex.unity.ui.login.LoginScreen

import java.io.File
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import welvavex.jssi.connection.ConnectionSettings
import welvavex.jssi.connection.ConnectionType
import welvavex.jssi.interfaces.DriverManagerInstance
import welvavex.jssi.interfaces.IDriver
import welvavex.jssi.interfaces.IDriverManagerEx
import welvavex.jssi.interfaces.IIsvDetails
import welvavex.jssi.interfaces.ISensor
import welvavex.jssi.interfaces.gnss.positioning.PositionRate
import welvavex.jssi.interfaces.gnss.positioning.PositioningSettings
import welvavex.jssi.interfaces.gnss.satellites.SatelliteMask
import welvavex.jssi.interfaces.gnss.satellites.SatelliteMaskParameterType
import welvavex.jssi.interfaces.subscriptions.ISubscription

class FxTPSDKManager : BaseTPSDKManager() {
    /**
     * The receiver connection state
     */
    var receiverConnectionState: ReceiverConnectionState = Disconnected

    private val appName = "Example Field App"
    private val applicationID = "YOUR_APPLICATION_ID"
    /**
     * Set only in init, from the first loaded driver. It stays null when no driver loads, and
     * connectToReceiver then does nothing after publishing the current state.
     */
    private var driver: IDriver? = null
    /**
     * Replaced whenever connectToReceiver creates a sensor. beginDisconnect, reconnect,
     * installOptionCode and getSubscriptions act on it and do nothing while it is null.
     */
    internal var sensor: ISensor? = null

    /**
     * Holds the coroutine launched by the latest connectToReceiver call; it is cancelled before
     * reconnecting from LinkDown or Disconnecting and after a successful disconnect.
     */
    private var connectJob: Job? = null

    // Create a Channel. We will send the events there and receive them from the other end.
    companion object {
        /**
         * A conflated broadcast channel keeps only its latest value and its send does not wait for
         * receivers, so a subscriber that opens late still gets the most recent state.
         */
        var receiverConnectionChannel = ConflatedBroadcastChannel<ReceiverConnectionState>()
        var powerSourceChannel = ConflatedBroadcastChannel<ReceiverPowerSource>()
        /**
         * Carries NtripEvent(surveyStartTime, bytesReceived) from the survey listeners; a start
         * time of 0 is posted when a survey ends or its link goes down.
         */
        var correctionStatusChannel = ConflatedBroadcastChannel<NtripEvent>()

        /**
         * The as-cast throws if BaseTPSDKManager.instance is null or is not an FxTPSDKManager.
         */
        fun getInstance(): FxTPSDKManager {
            return BaseTPSDKManager.instance as FxTPSDKManager
        }

        /**
         * Builds each library path from the working directory plus a trailing backslash, adding
         * the appResources subfolder when that path contains "javafx", and loads the libraries
         * with System.load, which needs absolute paths. An UnsatisfiedLinkError is only printed,
         * so construction goes on even if loading stopped partway.
         */
        private fun loadLibraries() {
            try {
                val userDirectory = "${System.getProperty("user.dir")}\\"
                // Example: a user.dir of base\javafx gives base\javafx\appResources\ as the
                // folder, so Tools.dll is loaded from base\javafx\appResources\Tools.dll.
                val tpsdkDirectory = if (userDirectory.contains("javafx")) {
                    "${userDirectory}appResources\\"
                } else {
                    userDirectory
                }

                val Tools = "Tools.dll"
                val GeoCom = "GeoCom.dll"
                val nmea0183 = "nmea0183.dll"
                val DRV_TRIMCOM = "DRV_TRIMCOM.dll"
                val SsiGeoCom = "SsiGeoCom.dll"
                val DriverManagement = "Welvavex.Ssi.DriverManagement.dll"
                val Common = "Welvavex.Ssi.Wrapped.Common.dll"
                val GNSS = "Welvavex.Ssi.Wrapped.GNSS.dll"
                val RSeries = "Welvavex.Ssi.Driver.CarpoBased.Driver.RSeries.dll"

                val Tools_File = File(tpsdkDirectory + Tools);
                val GeoCom_File = File(tpsdkDirectory + GeoCom);
                val nmea0183_File = File(tpsdkDirectory + nmea0183);
                val DRV_TRIMCOM_File = File(tpsdkDirectory + DRV_TRIMCOM);
                val SsiGeoCom_File = File(tpsdkDirectory + SsiGeoCom);
                val DriverManagement_File = File(tpsdkDirectory + DriverManagement);
                val Common_File = File(tpsdkDirectory + Common);
                val GNSS_File = File(tpsdkDirectory + GNSS);
                val RSeries_File = File(tpsdkDirectory + RSeries);

                // Each load throws before the next one runs, so a missing library leaves every
                // later library in this list unloaded.
                System.load(Tools_File.absolutePath)
                System.load(GeoCom_File.absolutePath)
                System.load(nmea0183_File.absolutePath)
                System.load(DRV_TRIMCOM_File.absolutePath)
                System.load(SsiGeoCom_File.absolutePath)
                System.load(DriverManagement_File.absolutePath)
                System.load(Common_File.absolutePath)
                System.load(GNSS_File.absolutePath)
                System.load(RSeries_File.absolutePath)

            } catch (ex: UnsatisfiedLinkError) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Runs at construction. It loads the native libraries, hands the app details to
     * DriverManagerInstance, asks it to load the receiver driver by name and keeps the first
     * loaded driver.
     */
    init {
        loadLibraries()
        // The anonymous IIsvDetails reads appName and applicationID from this instance; both are
        // already set here because property initialisers and init blocks run in declaration order.
        val applicationDetails = object : IIsvDetails {
            override fun getIsvName(): String {
                return this@FxTPSDKManager.appName
            }

            override fun getApplicationId(): String {
                return this@FxTPSDKManager.applicationID
            }
        }

        val driverManagerInstance = DriverManagerInstance.getInstance(applicationDetails)

        (driverManagerInstance as IDriverManagerEx).loadDriver("Welvavex.Ssi.Driver.CarpoBased.Driver.RSeries")
        // Only the first loaded driver is used; an empty list leaves driver null.
        if (!driverManagerInstance.loadedDrivers.isEmpty()) {
            driver = driverManagerInstance.loadedDrivers[0]
        }
    }

    /**
     * Initialize; currently does nothing and always succeeds.
     */
    override fun init(positioningConfig: PositioningConfig): Boolean {
        return true
    }

    /**
     * Only Connected counts; Connecting and LinkDown report false.
     */
    override fun isConnected(): Boolean {
            return receiverConnectionState is Connected
        }

    /**
     * Reconciles the desired configuration and device with the current state. Example: in state
     * Connected("A") with the same configuration id and most recent device "B" it reconnects,
     * while with device "A" it only logs a warning.
     */
    override fun connectLastDevice() {
        val positioningConfig = PositioningConfigUtils.getInstance().positioningConfig
        val mostRecentDevice = getLatestDevice()

        // No PositioningConfig or not an external receiver, then disconnect as needed.
        if (positioningConfig != null
                && positioningConfig.isExternalReceiver()
                && mostRecentDevice != null
                && mostRecentDevice.address != null
        ) {
            // We have a valid PositioningConfig, it's an external receiver and we have
            // a valid Device selected.

            when (val connectionState = receiverConnectionState) {
                is Disconnected -> {
                    // From Disconnected a fresh connection starts directly, without disconnecting
                    // first.
                    connectToReceiver(positioningConfig, mostRecentDevice)
                }
                // We are already, or very close to being connected.
                is Connected, is Connecting -> {
                    // connectedWithPositioningConfig is set when the connection attempt starts, so
                    // while Connecting it holds the configuration being connected.
                    if (connectedWithPositioningConfig?.id != positioningConfig.id) {
                        // We are connected to another positioning configuration
                        reconnect(positioningConfig, mostRecentDevice)
                    } else {
                        // connectionState is smart-cast to Connected or Connecting here, so its
                        // address is the receiver in use or being connected; a different address
                        // triggers reconnect.
                        if (connectionState.address != mostRecentDevice.address) {
                            // We are connected to a different receiver, lets swap...
                            reconnect(positioningConfig, mostRecentDevice)
                        } else {
                            LogUtils.w("Already connected/connecting to ${mostRecentDevice.name}")
                        }
                    }
                }
                is LinkDown -> {
                    // Cancel our inflight connect job first, then connect again.
                    connectJob?.cancel()
                    // Cleared so that it holds no configuration until the new connect starts.
                    connectedWithPositioningConfig = null
                    connectToReceiver(positioningConfig, mostRecentDevice)
                }
                is Disconnecting -> {
                    // Cancel our inflight connect job first, then connect again.
                    connectJob?.cancel()
                    connectedWithPositioningConfig = null
                    connectToReceiver(positioningConfig, mostRecentDevice)
                }
                is Unknown -> {}
            }
        } else {
            // Reached when there is no configuration, when it is not an external receiver, or when
            // no device with an address is found. Disconnected, Disconnecting and Unknown are left
            // as they are.
            if (receiverConnectionState is Connected ||
                    receiverConnectionState is Connecting ||
                    receiverConnectionState is LinkDown) {
                beginDisconnect()
            }
        }
    }

    /**
     * Set when a connect starts and again on success, and cleared before each new connect from
     * reconnect, LinkDown or Disconnecting.
     */
    internal var connectedWithPositioningConfig: PositioningConfig? = null
    /**
     * Verifies the configuration unless LoginScreen.firstLoad is set, records the configuration,
     * then launches connectJob. The job publishes the current state, creates a sensor, registers
     * the connection listener and starts the Bluetooth connect; all further sensor setup happens
     * in the success callback of beginConnect.
     */
    private fun connectToReceiver(
        positioningConfig: PositioningConfig,
        device: Device
    ) {
        if (!LoginScreen.firstLoad) {
            PositioningConfigUtils.getInstance().verifyPositioningConfiguration()
        }
        connectedWithPositioningConfig = positioningConfig
        connectJob = GlobalScope.launch {
            // Publishes the state held before this attempt, such as Disconnected or LinkDown,
            // because this launch does not change it first.
            receiverConnectionChannel.send(receiverConnectionState)
            driver?.let { driver ->
                val s = driver.createSensor()
                // If createSensor returns null, nothing connects and sensor keeps its previous
                // value.
                if (s != null) {
                    sensor = s
                    s.addConnectionStateChangedListener { event ->
                        if (event != null) {
                            // The mapped state carries the device address, which connectLastDevice
                            // compares against the most recent device.
                            receiverConnectionState = event.connectionState.toReceiverConnectionState(device.address)
                            // On LinkDown a toast is shown and, after a 2000 ms delay on its own
                            // coroutine, beginDisconnect runs, so the listener itself returns at
                            // once.
                            if (receiverConnectionState is LinkDown) {
                                Platform.getInstance().showToast("Linkdown for Receiver: ${device.name}", Toast.LENGTH_LONG)
                                GlobalScope.launch {
                                    delay(2000)
                                    beginDisconnect()
                                }
                            } else if (receiverConnectionState is Connected) {
                                Platform.getInstance().showToast("Connected to Receiver: ${device.name}", Toast.LENGTH_LONG)
                            } else if (receiverConnectionState is Disconnected) {
                                Platform.getInstance().showToast("Disconnected from Receiver: ${device.name}", Toast.LENGTH_LONG)
                            }

                            // send is a suspending call and the listener is not a coroutine, so
                            // each state change is published from a new coroutine.
                            GlobalScope.launch {
                                receiverConnectionChannel.send(receiverConnectionState)
                            }
                        }
                    }

                    // Connects over internal Bluetooth with a single parameter built from
                    // device.address; the outcome arrives in the callback.
                    s.beginConnect(ConnectionSettings(ConnectionType.InternalBluetooth, arrayListOf(s.makeBluetoothSettingsParameter(device.address)))) { asyncResult ->
                        if (asyncResult.isNotValid()) {
                            LogUtils.w("beginConnect failed.")
                        } else {
                            // The configuration is recorded again on success; the id comparison
                            // in connectLastDevice relies on it.
                            connectedWithPositioningConfig = positioningConfig
                            LogUtils.i("beginConnect successful ${device.address} name: ${device.name}")

                            // The connect time is stamped on the device and saved.
                            device.lastConnected = Date()
                            device.save()

                            // The state is set to Connected here as well as by the listener, but
                            // this assignment is not sent on receiverConnectionChannel.
                            receiverConnectionState = Connected(device.address)

                            // Built once per connection and passed with every position conversion
                            // below.
                            val sensorProperties = SensorProperties(s.withSensorPropertiesInterface())

                            // Set up power
                            val powerInterface = s.withPowerInterface()
                            // Forwards each power-source change, mapped to ReceiverPowerSource,
                            // onto powerSourceChannel.
                            powerInterface.addCurrentPowerSourceChangedListener { event ->
                                GlobalScope.launch {
                                    powerSourceChannel.send(event.powerSource.toReceiverPowerSource())
                                }
                            }
                            // Fetches the current power source once, so the channel gets a value
                            // before any change event arrives.
                            powerInterface.beginGetCurrentPowerSource { asyncResult ->
                                if (asyncResult.isNotValid()) {
                                    LogUtils.w("beginGetCurrentPowerSource failed.")
                                } else {
                                    GlobalScope.launch {
                                        powerSourceChannel.send(asyncResult.result.toReceiverPowerSource())
                                    }
                                }
                            }

                            // Position
                            val positioningInterface = s.withPositioningInterface()
                            // Each position event is converted with the configuration and sensor
                            // properties; a null result is skipped, and otherwise every registered
                            // positionChangedListeners entry is called inside the driver callback.
                            positioningInterface.addPositionListener { event ->
                                if (event != null) {
                                    event.toPositionMetaData(positioningConfig, sensorProperties)?.apply {
                                        positionChangedListeners.forEach { listener ->
                                            listener.onPositionChanged(this)
                                        }
                                    }
                                }
                            }
                            // Positioning starts with the motion-state parameter and a position
                            // rate of one per second.
                            val positioningSettings = PositioningSettings()
                            positioningSettings.add(positioningInterface.makeMotionStateParameter())
                            positioningSettings.add(positioningInterface.makePositionRateParameter(PositionRate.OneHz))
                            positioningInterface.beginStartPositioning(positioningSettings) { asyncResult ->
                                if (asyncResult.isNotValid()) {
                                    LogUtils.w("beginStartPositioning failed.")
                                }
                            }

                            // With SBAS as the primary correction only the SBAS satellite mask is
                            // set, and no survey or correction listeners are registered.
                            if (positioningConfig.primaryTypeEnum == CorrectionType.Type.SBAS) {
                                // need for primary of SBAS
                                startSBASSatelliteTracking(s)

                                // No need to start a Survey when only SBAS is selected.
                            } else {
                                // Non-SBAS case requires the Survey Interface
                                val surveyInterface = s.withSurveyInterface()

                                // Local to one successful connect and captured by the listeners
                                // below, so each connection starts its counters at zero.
                                var surveyStartTime = 0L
                                var bytesReceived = 0L

                                // The NtripEvent is built inside the coroutine, so it carries the
                                // counter values when the coroutine runs, which may include
                                // increments made after postUpdate was called.
                                fun postUpdate() {
                                    GlobalScope.launch {
                                        correctionStatusChannel.send(
                                                NtripEvent(surveyStartTime, bytesReceived)
                                        )
                                    }
                                }

                                // Starting stamps System.nanoTime and zeroes the byte count;
                                // Ending and Linkdown zero both; Running and NotRunning post
                                // nothing.
                                surveyInterface.addSurveyStateListener { event ->
                                    when (val mappedState =
                                            event.surveyState.toReceiverSurveyState()) {
                                        is Starting -> {
                                            surveyStartTime = System.nanoTime()
                                            bytesReceived = 0
                                            postUpdate()
                                        }
                                        is Running, is NotRunning -> {
                                        }
                                        is Ending -> {
                                            surveyStartTime = 0
                                            bytesReceived = 0
                                            postUpdate()
                                        }
                                        is Linkdown -> {
                                            surveyStartTime = 0
                                            bytesReceived = 0
                                            postUpdate()
                                        }
                                    }
                                }
                                // Example: two correction events of 512 and 1024 bytes leave
                                // bytesReceived at 1536, and each event posts an update.
                                surveyInterface.addCorrectionDataReceivedListener { event ->
                                    bytesReceived += event.receivedBytes
                                    postUpdate()
                                }

                                // Settings depend on the primary correction type. NTRIP and Direct
                                // read the configuration, the two RTX variants take none, and any
                                // other type yields null, so no survey starts although the
                                // listeners above stay registered.
                                val surveySettings = when (positioningConfig.primaryTypeEnum) {
                                    CorrectionType.Type.NTRIP -> {
                                        surveyInterface.makeNTRIPSurveySettings(positioningConfig)
                                    }
                                    CorrectionType.Type.Direct -> {
                                        surveyInterface.makeDirectIPSurveySettings(positioningConfig)
                                    }
                                    CorrectionType.Type.RTX -> {
                                        surveyInterface.makeRTXViaIPSurveySettings()
                                    }
                                    CorrectionType.Type.RTXSatellite -> {
                                        surveyInterface.makeRTXViaSatelliteSurveySettings()
                                    }
                                    else -> {
                                        null
                                    }
                                }
                                surveySettings?.let { surveySettings ->
                                    surveyInterface.beginStartSurvey(
                                            surveySettings, { surveyAsyncResult ->
                                        if (surveyAsyncResult.isNotValid()) {
                                            LogUtils.w("beginStartSurvey failed.")
                                        }
                                    }
                                    )
                                }
                                // SBAS as the secondary correction adds SBAS tracking alongside
                                // the survey.
                                if (positioningConfig.secondaryTypeEnum == CorrectionType.Type.SBAS) {
                                    startSBASSatelliteTracking(s)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

//region SBAS
    private fun debugOutputSatelliteTypes(s: ISensor) {
        // Prints the name of each satellite mask parameter type the sensor supports to standard
        // output, between marker lines.
        s.withSatellitesInterface().let {
            val parameterTypes = it.listSupportedSatelliteMaskParameterTypes()
            println("<<<< listSupportedSatelliteMaskParameterTypes >>>>")
            parameterTypes.forEach {
                println("${it.name}")
            }
            println("<<<<")
        }
    }

    /**
     * Prints the type name of each parameter in the sensor's current satellite mask, between
     * marker lines.
     */
    private fun debugOutputSatelliteMasks(s: ISensor) {
        val satelliteInterface = s.withSatellitesInterface()
        println("<<<<  satelliteMask.parameters")
        satelliteInterface.satelliteMask.parameters.forEach {
            println(it.type.name)
        }
        println("<<<<")
    }

    /**
     * Builds a mask containing only the TrackSBAS parameter and sends it to the sensor; a failure
     * is only logged.
     */
    internal fun startSBASSatelliteTracking(s: ISensor) =
        s.withSatellitesInterface().let { satInterface ->
            val parameterType = satInterface.createSatelliteMaskParameter(SatelliteMaskParameterType.TrackSBAS)

            val mask = SatelliteMask(mutableListOf(parameterType))

            satInterface.beginSetSatelliteMask(mask) { asyncResult ->
                if (asyncResult.isNotValid()) {
                    LogUtils.w("beginSetSatelliteMask failed.")
                }
            }
        }

//endregion

    override fun beginDisconnect() {
        // Does nothing without a sensor. On success it cancels connectJob but does not change
        // receiverConnectionState itself; that is left to the connection listener.
        sensor?.let { sensor ->
            sensor.beginDisconnect { asyncResult ->
                if (asyncResult.isNotValid()) {
                    LogUtils.w("beginDisconnect failed.")
                } else  {
                    connectJob?.cancel()
                }
            }
        }
    }

    override fun applyOptionCode(optionCode: String) {
        // Intentionally does nothing.
    }

    /**
     * Reading onInstallAsyncResult.result is what surfaces a failed install: a RuntimeException
     * from it, or from onSuccess, goes to onError with its message, which becomes "null" when the
     * message is null. Without a sensor neither callback runs.
     */
    fun installOptionCode(optionCode: String, onSuccess: () -> Unit, onError: (errorMessage: String) -> Unit) {
        sensor?.withOptionCodeInterface()?.let {
            it.beginInstallOptionCode(optionCode) { onInstallAsyncResult ->
                try {
                    onInstallAsyncResult.result
                    onSuccess()
                } catch (e: RuntimeException) {
                    onError(e.message.toString())
                }
            }
        }
    }

    /**
     * Null entries are dropped, and an empty list is returned when there is no sensor.
     */
    fun getSubscriptions(): List<ISubscription> {
        return sensor?.let { sensor ->
            sensor.getSubscriptions().filterNotNull()
        }?: arrayListOf()
    }

    /**
     * Looks up the devices linked to the current configuration id. It returns null when there is
     * no configuration or no linked device, and otherwise returns what Device.findLatestDevice
     * picks from them.
     */
    fun getLatestDevice(): Device? {
        PositioningConfigUtils.getInstance().positioningConfig?.let { positioningConfig ->
            LogUtils.i("connectLastDevice we have a positioning config: ${positioningConfig.id} ${positioningConfig.description}")

            val positioningConfigDevices =
                PositioningConfigDevice.findByPositioningConfig(positioningConfig.id)

            if (positioningConfigDevices.isNotEmpty()) {
                LogUtils.i("connectLastDevice positioning config has connected to devices: ${positioningConfigDevices.size}")

                // return the most recently connected of these devices
                return Device.findLatestDevice(positioningConfigDevices)
            }
        }
        return null
    }

    override fun isFallbackToInternalGPS(): Boolean {
        return false
    }

    /**
     * Connects again only after the current sensor disconnects successfully; with no sensor, or
     * after a failed disconnect, no connect is attempted and the state stays as it was.
     */
    private fun reconnect(
        positioningConfig: PositioningConfig,
        device: Device
    ) {
        sensor?.let { sensor ->
            sensor.beginDisconnect { asyncResult ->
                if (asyncResult.isNotValid()) {
                    LogUtils.w("beginDisconnect failed.")
                } else  {
                    connectJob?.cancel()
                    connectedWithPositioningConfig = null
                    connectToReceiver(positioningConfig, device)
                }
            }
        }
    }
}
