/*
 * Holds an RTU type and serial number, either of which may be null.
 */
package com.welvavex.unity.forms

data class RtuBluetoothScanResultModel(val rtuType: String?, val serialNumber: String?)
