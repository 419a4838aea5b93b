/*
 * Gson type token for a TelogIncludeResponse carrying a list of TelogAlarm.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.json.work.telog.TelogIncludeResponse

class AlarmsTypeToken: TypeToken<TelogIncludeResponse<List<TelogAlarm>>>()
