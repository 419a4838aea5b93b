/*
 * Holds the JSON reply to a position-stream request; every field is nullable.
 */
package com.welvavex.tmmv2

import kotlinx.serialization.Serializable

@Serializable
data class PositionStreamResponse(val format:String?, val address:String?, val port:Int?){
}
