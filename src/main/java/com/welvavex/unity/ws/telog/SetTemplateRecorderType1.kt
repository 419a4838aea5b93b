/*
 * Hands Gson the TelogRecorder type through a TypeToken subclass for parsing.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.json.work.telog.TelogRecorder

internal class SetTemplateRecorderType1 : TypeToken<TelogRecorder>()
