/*
 * Gives a list of WebMapLayer items its own type, adding no members.
 */
package com.welvavex.unity.ws.webmap

import com.welvavex.unity.model.common.WebMapLayer

class WebMapLayerList : ArrayList<WebMapLayer>()
