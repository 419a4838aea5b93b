/*
 * A serializable satellite record whose JSON keys must match these capitalized names.
 */
package com.welvavex.tmmv2

import kotlinx.serialization.Serializable

@Serializable
data class Satellite(val Id:Int, val Elv:Int, val Azm:Int, val Snr:Int, val Use:Boolean, val Type:Int)
