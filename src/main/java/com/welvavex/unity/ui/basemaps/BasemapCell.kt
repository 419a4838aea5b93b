/*
 * Renders each basemap list entry as a name label with a checkbox, and turns a click into a
 * basemap switch. The checkbox is checked when the item's value equals the PREF_BASEMAP preference
 * stored for the current user and module, and that preference is read again each time the cell
 * renders. A checkbox action, or a primary click with no drag, calls onAction. onAction saves the
 * value as the preference and then syncs the shared map view controller. If the controller is
 * null, or its manager is neither of the two handled types, only the preference is saved.
 */
package com.welvavex.unity.ui.basemaps

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.welvavex.unity.State
import com.welvavex.unity.data.BasemapListItem
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.ui.appscreen.SharedScreen
import com.welvavex.unity.ui.mapmanager.FxFeatureServicesManager
import com.welvavex.unity.ui.mapmanager.FxWebMapManager
import com.welvavex.unity.ui.mapmanager.porting.BaseMapViewController
import com.welvavex.util.arcgis.GeodatabaseCache
import java.util.Locale
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox

class BasemapCell : JFXListCell<BasemapListItem>() {
    override fun updateItem(basemapListItem: BasemapListItem?, empty: Boolean) {
        super.updateItem(basemapListItem, empty)
        // Empty cells drop their graphic and return early, so the non-null assertions below only
        // run when an item is present.
        if (empty) {
            graphic = null
            return
        }
        text = ""
        val rootPane = BorderPane()
        val labelsVBox = VBox()
        val labelName = Label().apply {
            text = basemapListItem!!.displayName
            styleClass.add("subhead")
        }
        labelsVBox.children.addAll(labelName)
        rootPane.left = labelsVBox
        val checkBox = JFXCheckBox().apply {
            // The checked state is computed once here and is not bound to anything, so it changes
            // only when the cell renders again.
            isSelected = basemapListItem!!.value == ConfigData.getUserPreference(
                State.getInstance().currentUserId,
                State.getInstance().currentModuleId,
                "PREF_BASEMAP"
            )
            setOnAction {
                onAction(basemapListItem, this@BasemapCell)
            }
            isMnemonicParsing = false
        }
        rootPane.right = checkBox
        rootPane.onMouseClicked = EventHandler { event ->
            if (event.isStillSincePress) {
                when (event.button) {
                    MouseButton.PRIMARY -> {
                        onAction(basemapListItem, this@BasemapCell)
                    }
                    else -> {}
                }
            }
        }
        rootPane.onMouseReleased = EventHandler {
            // clear the list selection
            this@BasemapCell.listView.selectionModel.select(-1)
        }
        graphic = rootPane
    }

    private fun onAction(basemapListItem: BasemapListItem?, cell: BasemapCell) {
        // update preferences
        ConfigData.insertOrUpdateUserPreference(
            State.getInstance().currentUserId,
            State.getInstance().currentModuleId,
            "PREF_BASEMAP",
            basemapListItem?.value
        )
        // The value is stored a second time through the overload that takes no module id, so it is
        // also kept under the user id alone.
        ConfigData.insertOrUpdateUserPreference(
            State.getInstance().currentUserId,
            "PREF_BASEMAP",
            basemapListItem?.value
        )

        // sync map
        if (SharedScreen.mapViewController?.mapManager is FxFeatureServicesManager) {
            (SharedScreen.mapViewController?.mapManager as FxFeatureServicesManager).loadBaseMap {
                // This runs after the basemap has loaded. It re-renders every visible cell, so
                // each checkbox re-reads the new preference.
                cell.listView.refresh()
            }
        } else if (SharedScreen.mapViewController?.mapManager is FxWebMapManager) {
            // With a web map loaded, switch to the feature services manager if the selection is a tile package file.
            val basemap = basemapListItem?.value?.lowercase(Locale.getDefault()) ?: ""
            // The value is lowercased first, so "Map.TPK" also matches. A null item or value
            // becomes an empty string and switches nothing.
            if (basemap.endsWith(".tpk")) {
                // Switch to the feature services manager.
                val mapViewController = SharedScreen.mapViewController
                mapViewController?.apply {
                    // Order matters here. The old manager is paused and its map state is read
                    // before the manager is replaced. The new manager then loads that state with a
                    // fresh geodatabase cache, before the view setup and the resume.
                    mapManager.onPause()
                    val mapState = mapManager.mapState
                    mapManager = FxFeatureServicesManager(mapViewController as BaseMapViewController)
                    GeodatabaseCache.reset() // reset the geodatabase cache on map change
                    mapManager.loadMapState(mapState, false, false, false) // Update the Map to the new Basemap
                    viewDidLoad()
                    mapManager.onResume(mapViewController)
                }
            }
        }
    }
}
