/*
 * Action that carries the basemap option the map should switch to.
 */
package com.welvavex.unity.ui.map

import com.welvavex.experimental.uniflow.Action
import com.welvavex.unity.ui.basemaps.BasemapOption

class SetBasemapAction(val basemapOption: BasemapOption): Action
