/*
 * Connects native location, compass and Bluetooth-scan code, declared external, to optional Kotlin
 * listeners. The on* methods turn incoming events into FxPositionMetaData or headings for the
 * callbacks, and they log status codes. Scanned devices collect in one list held in the companion
 * object. Scan-started clears that list, each scanned device is appended, and scan-completed sets
 * the flag.
 */
package com.welvavex.unity.location

import android.util.Log
import com.welvavex.common.util.LogUtils
import com.welvavex.util.arcgis.FxPositionMetaData

class FxLocationManager
{
    var debug = false
    // Starts false and turns true on the first heading received; nothing here sets it back to
    // false.
    var compassSensorAvailable = false
    var onPositionChanged: ((point: FxPositionMetaData) -> Unit)? = null
    var onMagneticHeadingChanged: ((heading: Double) -> Unit)? = null
    // Stays false from scan start until the completion callback, so the list read before then may
    // be partial.
    var isBluetoothDeviceScanCompleted = false

    companion object
    {
        // Lives in the companion object, so every instance shares this list, and a scan started
        // through any instance clears it.
        var bluetoothDevices: ArrayList<BluetoothDevice> = arrayListOf()
        @JvmStatic external fun isKeyboardPresent(minNumKeyboards: Int): Boolean
        @JvmStatic external fun hideTipMainWindow()
        @JvmStatic external fun scanBluetoothDevices(locationManager: FxLocationManager)
    }

    // Passes the enum's intCode (0 default, 1 high) and this manager to the native start call.
    fun startUpdatingLocation(desiredAccuracy: LocationDesiredAccuracy)
    {
        startUpdatingLocation(this, desiredAccuracy.intCode)
    }

    external fun stopUpdatingLocation()

    private external fun startUpdatingLocation(locationManager: FxLocationManager, desiredAccuracy: Int)

    // The listener runs before debug logging, so it sees each position whether or not debug
    // logging is on.
    fun onLocationChanged(locationEvent: LocationEvent)
    {
        val positionMetaData = FxPositionMetaData(locationEvent)
        onPositionChanged?.invoke(positionMetaData)

        // 3 is the debug log level
        if (LogUtils.isLoggable(Log.DEBUG))
        {
            onLocationChangedDebug(locationEvent)
        }
    }

    fun onMagneticHeading(magneticHeading: Double)
    {
        if (!compassSensorAvailable)
        {
            compassSensorAvailable = true
        }
        onMagneticHeadingChanged?.invoke(magneticHeading)
    }

    fun onStatusChanged(status: Int)
    {
        // Uses the same codes as LocationReportStatus.intCode. Any other code, such as 7 or -1,
        // becomes REPORT_ERROR. The status is only logged, not stored or passed on.
        val reportStatus = when(status)
        {
            0 -> { LocationReportStatus.REPORT_NOT_SUPPORTED }
            1 -> { LocationReportStatus.REPORT_ERROR }
            2 -> { LocationReportStatus.REPORT_ACCESS_DENIED }
            3 -> { LocationReportStatus.REPORT_INITIALIZING }
            4 -> { LocationReportStatus.REPORT_RUNNING }
            else -> { LocationReportStatus.REPORT_ERROR }
        }

        printLocationReportStatus(reportStatus)
    }

    private fun printLocationReportStatus(status: LocationReportStatus)
    {
        val statusMessage = when(status)
        {
            LocationReportStatus.REPORT_NOT_SUPPORTED -> { "No bluetoothDevices detected." }
            LocationReportStatus.REPORT_ERROR -> { "Report error." }
            LocationReportStatus.REPORT_ACCESS_DENIED -> { "Access denied to reports." }
            LocationReportStatus.REPORT_INITIALIZING -> { "Report is initializing." }
            LocationReportStatus.REPORT_RUNNING -> { "Running." }
        }

        LogUtils.d("onStatusChanged = $statusMessage")
    }

    fun setDesiredAccuracy(desiredAccuracy: LocationDesiredAccuracy)
    {
        setDesiredAccuracy(desiredAccuracy.intCode)
    }

    private external fun setDesiredAccuracy(desiredAccuracy: Int)

    // Formats each GUID as data1-data2-data3-data4. The first three are lowercase hex with no
    // padding (255 gives ff). Each data4 element becomes zero-padded uppercase hex, joined with no
    // separator (10 gives 0A).
    private fun onLocationChangedDebug(locationEvent: LocationEvent)
    {
        val sProvider = StringBuilder()
        for (b in locationEvent.reportType.data4)
        {
            val sProviderSubset = String.format("%02X", b)
            sProvider.append(sProviderSubset)
        }

        val sDeviceID = StringBuilder()
        for (b in locationEvent.sensorID.data4)
        {
            val sDeviceIDSubset = String.format("%02X", b)
            sDeviceID.append(sDeviceIDSubset)
        }

        val sTS = String.format("YY:%d, MM:%d, DD:%d, HH:%d, MM:%d, SS:%d, MS:%d",
                                locationEvent.timestamp.year,
                                locationEvent.timestamp.month,
                                locationEvent.timestamp.day,
                                locationEvent.timestamp.hour,
                                locationEvent.timestamp.minute,
                                locationEvent.timestamp.second,
                                locationEvent.timestamp.milliseconds)

        LogUtils.d("ReportType: " + locationEvent.reportType.data1.toString(16) + "-" + locationEvent.reportType.data2.toString(16) + "-" + locationEvent.reportType.data3.toString(16) + "-" + sProvider)
        LogUtils.d("Timestamp: $sTS")
        LogUtils.d("SensorID: " + locationEvent.sensorID.data1.toString(16) + "-" + locationEvent.sensorID.data2.toString(16) + "-" + locationEvent.sensorID.data3.toString(16) + "-" + sDeviceID)
        LogUtils.d("Latitude: ${locationEvent.latitude}")
        LogUtils.d("Longitude: ${locationEvent.longitude}")
        LogUtils.d("Altitude: ${locationEvent.altitude}")
        LogUtils.d("Error Radius: ${locationEvent.errorRadius}")
        LogUtils.d("Altitude Radius: ${locationEvent.altitudeError}")
    }

    // Must come before a scan's scanned callbacks, because it empties the shared list and drops
    // devices from the previous scan.
    fun onBluetoothDeviceScanStarted()
    {
        println("onBluetoothDeviceScanStarted")
        bluetoothDevices.clear()
        isBluetoothDeviceScanCompleted = false
    }

    // Appends without a duplicate check, so a device reported twice appears twice, even though
    // equals would match the two by address.
    fun onBluetoothDeviceScanned(bluetoothDevice: BluetoothDevice)
    {
        println("onBluetoothDeviceScanned, name: " + bluetoothDevice.name)
        bluetoothDevices.add(bluetoothDevice)
    }

    fun onBluetoothDeviceScanCompleted()
    {
        println("onBluetoothDeviceScanCompleted")
        isBluetoothDeviceScanCompleted = true
    }

    // Writes to standard output, not LogUtils, so it prints whatever the log level.
    fun printBluetoothDevices()
    {
        println("-----")
        println("printBluetoothDevices:")
        bluetoothDevices.forEach { bluetoothDevice -> println("name: " + bluetoothDevice.name + ", address: " + bluetoothDevice.address) }
        println("-----")
    }
}
