/*
 * Gson type token that reads a JSON array of objects as untyped maps.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

class SensorChannelsMapTypeToken: TypeToken<List<Map<String, Any>>>()
