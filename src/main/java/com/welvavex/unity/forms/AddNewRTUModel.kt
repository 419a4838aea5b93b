/*
 * Holds the inputs of an add-RTU form as a serializable value that can be passed between screens,
 * and builds a localized label from the serial number and type through the platform's string
 * resources.
 */
package com.welvavex.unity.forms

import com.welvavex.common.Platform
import com.welvavex.unity.R

import java.io.Serializable

data class AddNewRTUModel(var rtuType: String?,
                          val rtuSerialNumber: String?,
                          val address: String?,
                          val isBluetoothMode: Boolean?,
                          val isAddWorkFlow: Boolean = true,
                          var isDormantEnabled: Boolean = false,
                          var destination: String = "",
                          var isConfigureApn: Boolean = false,
                          var apn: String = "",
                          var apnUsername: String = "",
                          var apnPassword: String = "",
                          val shouldShowDomainItemsSearchResults: Boolean = false) : Serializable {

    @get:JvmName("getRTUDetailsString")
    val rtuDetailsString: String?
        get() {
            // A null or empty type picks the serial-only label; otherwise both serial and type are
            // formatted into the label.
            return if (rtuType.isNullOrEmpty()) {
                Platform.getInstance().getString(R.string.rtu_add_label_serial_only, rtuSerialNumber)
            } else {
                Platform.getInstance().getString(R.string.rtu_add_label_serial_and_type, rtuSerialNumber, rtuType)
            }
        }

    /**
     * Only an explicit false gives true, so a null isBluetoothMode is not treated as manual mode.
     */
    val isManualMode: Boolean
        get() = isBluetoothMode == false
}
