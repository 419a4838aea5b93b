/*
 * Gson type token for an ArrayList of Sensor, matching
 * RtuSmartChannelAssignmentsWithIncludeTypeToken.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class RtuSmartChannelTypeToken: TypeToken<ArrayList<Sensor>>()
