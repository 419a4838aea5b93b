package com.welvavex.unity.ui.map

import com.welvavex.experimental.uniflow.AppStore

/**
 * Starts from the first standard basemap, not the stored preference.
 */
object MapStore : AppStore<MapState>(
    state = MapState(basemapOption = MapState.basemapOptions[0]),
    reducers = listOf(::reduceMapState)
)
