/*
 * Gson type token for a TelogIncludeResponse carrying a list of SiteMeasurement.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.json.work.telog.TelogIncludeResponse

class MeasurementsTypeToken: TypeToken<TelogIncludeResponse<List<SiteMeasurement>>>()
