/*
 * Same target type as SetTemplateRecorderType1: a TypeToken carrying TelogRecorder for Gson.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.json.work.telog.TelogRecorder

internal class SetTemplateRecorderType2 : TypeToken<TelogRecorder>()
