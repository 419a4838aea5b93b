/*
 * Holds an RTU type, serial number and address, none nullable.
 */
package com.welvavex.unity.forms

data class RtuResultModel(val rtuType: String, val serialNumber: String, val address: String)
