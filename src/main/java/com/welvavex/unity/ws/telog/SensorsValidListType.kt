/*
 * Subclassing TypeToken keeps ArrayList<TelogSensor> readable by Gson despite generic erasure.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

internal class SensorsValidListType : TypeToken<ArrayList<TelogSensor>>()
