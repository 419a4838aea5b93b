/*
 * Hands Gson the single TelogSensor type through a TypeToken subclass.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

internal class TelogSensorType : TypeToken<TelogSensor>()
