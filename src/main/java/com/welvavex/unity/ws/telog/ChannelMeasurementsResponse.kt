/*
 * Response holder with an optional list of RTUChannel entries and optional linked data.
 */
package com.welvavex.unity.ws.telog

import com.welvavex.unity.json.work.telog.TelogLinkedData

class ChannelMeasurementsResponse {
    var data: ArrayList<RTUChannel>? = null
    var linked: TelogLinkedData? = null
}
