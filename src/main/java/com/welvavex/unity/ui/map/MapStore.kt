/*
 * Holds the map store and its reducer, which handles four action types, saves preferences and the
 * shared layer maps as side effects, and then returns a new MapState. It also builds the online
 * basemap options from the current module's configured layers.
 */
package com.welvavex.unity.ui.map

import com.welvavex.experimental.uniflow.AppStore

import com.welvavex.experimental.uniflow.Action
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.ui.basemaps.BasemapOption
import com.welvavex.unity.ui.basemaps.BasemapOptionType
import com.welvavex.unity.ui.domainitems.DomainItemsUtil

/**
 * The initial state takes the first option present when the object is created; a later
 * readBasemapOptions does not change it.
 */
object MapStore : AppStore<MapState>(
    state = MapState(basemapOption = MapState.basemapOptions[0]),
    reducers = listOf(::reduceMapState)
)

/**
 * Each handled action builds a fresh MapState, so flags such as didBaseMapOptionChange, didAddLayers and
 * locateDisplayItem reset unless set again; unhandled actions return the state unchanged.
 */
fun reduceMapState(state: MapState, action: Action): MapState {
    return when (action) {
        is SetBasemapAction -> {
            // writeBasemapOption uses only its argument and the global user and module ids, so
            // reading MapStore.state here does not depend on the current state's contents.
            MapStore.state.writeBasemapOption(action.basemapOption)
            return MapState(basemapOption = action.basemapOption, didBaseMapOptionChange = true)
        }

        is LocateOnMapAction -> {
            val userId = State.getInstance().currentUserId
            val moduleId = State.getInstance().currentModuleId
            // A missing id gives a null locateDisplayItem; a value of another type throws
            // ClassCastException.
            val domainItem = DomainItemsUtil.getDomainItemsMap(userId, moduleId)[action.domainItemId]
            return MapState(locateDisplayItem = domainItem, basemapOption = state.basemapOption)
        }

        is AddLayersAction -> {
            val mapLayers = action.featureLayerListMap
            // Each layer is keyed by its group key followed by its index within the group
            val layerLabelPairs = mapLayers.flatMap { (key, value) ->
                value.mapIndexed { index, featureLayer ->
                    featureLayer.description = "$key"
                    return@mapIndexed "$key$index" to featureLayer
                }
            }
            // If keys collide, toMap keeps the last pair: group "Pipe" at index 12 and group
            // "Pipe1" at index 2 both give "Pipe12".
            val featureLayerMap = layerLabelPairs.toMap()
            MapState.layersByGroupKey = mapLayers
            MapState.layerByLayerKey = featureLayerMap

            return MapState(
                basemapOption = state.basemapOption,
                didAddLayers = true
            )

        }


        is SetLayerVisibilityAction -> {
            // The layer is updated first because writeLayerVisibility saves the layer's current
            // isVisible value.
            action.featureLayer.isVisible = action.isVisible
            MapStore.state.writeLayerVisibility(action.featureLayer)
            return MapState(basemapOption = state.basemapOption)
        }


        else -> state
    }
}

fun getBasemaps(moduleId: Long): List<MapLayerSelection> {
    // Null entries are dropped and only layers of type Base are kept.
    return ConfigData.getMapLayersByModuleId(moduleId).asSequence()
        .filterNotNull()
        .filter { it.mapLayer.mapLayerType == MapLayer.MapLayerType.Base }
        .toList()
}


/**
 * Each option's name is the definition's title, or the layer's description when that title is null
 * or blank; the options are sorted by that name.
 */
fun makeBasemapOptions(): List<BasemapOption> {
    val moduleId = State.getInstance().currentModuleId
    return getBasemaps(moduleId)
        .map { basemap ->
            val definition = ConfigData.urlOnlineBasemapDefinition[basemap.mapLayer.tiledServiceUrl]
            BasemapOption(
                name = definition.title?.takeIf { it.isNotBlank() } ?: basemap.description,
                optionType = BasemapOptionType.Online,
                url = definition.basemapUrl
            )
        }.sortedBy { it.name }
}
