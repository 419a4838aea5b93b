/*
 * Gson type token describing ApiInfo, keeping its full type for deserialization.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

class ApiInfoTypeToken: TypeToken<ApiInfo>()
