/*
 * Lets Gson parse JSON into a TelogSingleIncludeRecorderResponse through this TypeToken subclass.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.json.work.telog.TelogIncludeResponse

internal class RtuInstallRefreshType : TypeToken<TelogIncludeResponse.TelogSingleIncludeRecorderResponse>()
