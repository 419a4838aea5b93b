/*
 * Gson type token that reads a JSON object into a map with untyped values.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

class RtuChannelAssignmentsAutoMatchTypeToken: TypeToken<Map<String, Any>>()
