/*
 * Hands Gson the SmartMeasurementsResponse type through a TypeToken subclass for parsing.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

internal class SmartMeasurementsResponseType : TypeToken<SmartMeasurementsResponse>()
