/*
 * Gson type token for CallStatus, the same type that CallStatusUpdateTimeTypeToken describes.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

class CallStatusTamperTypeToken: TypeToken<CallStatus>()
