package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

//sensor
internal class LaunchSensorsListType : TypeToken<ArrayList<TelogSensor>>()
