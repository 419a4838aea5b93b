/*
 * Gson type token for the nested TelogIncludeResponse.TelogIncludeRecorderResponse type.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.json.work.telog.TelogIncludeResponse

class RecorderTypeToken: TypeToken<TelogIncludeResponse.TelogIncludeRecorderResponse>()
