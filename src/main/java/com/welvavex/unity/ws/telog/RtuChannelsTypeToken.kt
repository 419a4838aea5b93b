/*
 * Gson type token for an ArrayList of RTUChannel, as ChannelConfigTypeToken also describes.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class RtuChannelsTypeToken: TypeToken<ArrayList<RTUChannel>>()
