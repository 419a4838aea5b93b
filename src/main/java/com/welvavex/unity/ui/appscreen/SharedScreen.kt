/*
 * Holds app-wide singletons for the map screens: one lazily built MapView, plus nullable slots for
 * the map controller and the map-results widgets. Nothing here fills those slots, so other code
 * must set them and callers must null-check them.
 */
package com.welvavex.unity.ui.appscreen

import com.esri.arcgisruntime.mapping.view.BackgroundGrid
import com.esri.arcgisruntime.mapping.view.MapView
import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.unity.ui.mapmanager.porting.MapViewController
import com.welvavex.unity.ui.mapresults.DataItem
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane

object SharedScreen {

    @JvmStatic
    val mapView: MapView by lazy {
        val map = MapView()
        val backgroundGrid = BackgroundGrid()
        backgroundGrid.color = Colors.black.fx
        backgroundGrid.gridLineColor = Colors.blue.fx
        backgroundGrid.gridLineWidth = 1.5f
        backgroundGrid.gridSize = 20f
        map.backgroundGrid = backgroundGrid
        return@lazy map
    }
    @JvmStatic
    var mapViewController: MapViewController? = null
    @JvmStatic
    var mapResultsSearchInProgress: Label? = null
    @JvmStatic
    var mapResultsNode: BorderPane? = null
    @JvmStatic
    var mapResultsList: JFXListView<DataItem>? = null
}
