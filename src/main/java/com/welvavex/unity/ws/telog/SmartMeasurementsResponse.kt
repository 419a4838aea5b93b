/*
 * Holds a response body made of rows as string-keyed maps, plus linked data.
 */
package com.welvavex.unity.ws.telog

import com.welvavex.unity.json.work.telog.TelogLinkedData

class SmartMeasurementsResponse {
    var data: List<Map<String, Any>>? = null
    var linked: TelogLinkedData? = null
}
