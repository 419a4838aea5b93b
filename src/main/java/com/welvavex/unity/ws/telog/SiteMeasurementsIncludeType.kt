/*
 * Keeps the nested generic TelogIncludeResponse<List<SiteMeasurement>> available to Gson through a
 * TypeToken.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.json.work.telog.TelogIncludeResponse

internal class SiteMeasurementsIncludeType : TypeToken<TelogIncludeResponse<List<SiteMeasurement>>>()
