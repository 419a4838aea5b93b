/*
 * Gson type token for a plain String, which Gson fills only from a JSON primitive.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

class SensorChannelsWithMeasurementsStringTypeToken : TypeToken<String>()
