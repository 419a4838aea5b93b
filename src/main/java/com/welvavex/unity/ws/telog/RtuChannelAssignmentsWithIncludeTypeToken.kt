/*
 * Gson type token describing a ChannelMeasurementsResponse read from JSON.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

class RtuChannelAssignmentsWithIncludeTypeToken: TypeToken<ChannelMeasurementsResponse>()
