/*
 * Opens a full-screen map focused on the feature shown in an AssetDetailScreen, and is invoked as
 * a no-argument callback. A replica item without geometry first has its feature looked up on a
 * background thread. The found geometry is copied onto the item, and the map event and navigation
 * then run on the UI thread. If no feature is found, a dialog reports that the location is
 * unavailable. Every other item posts its map event right away. Each path that reaches the map
 * posts a sticky ShowMapFeatureEvent before pushing ShowMapScreen, and a sticky event stays
 * available to subscribers that register after it is posted.
 */
package com.welvavex.unity.ui.forms

import com.welvavex.common.FxPlatform
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.AssetDetail
import com.welvavex.unity.data.FormDetail
import com.welvavex.unity.data.MapState
import com.welvavex.unity.data.ReplicaListItem
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.ShowMapScreen
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.util.Replica

import org.greenrobot.eventbus.EventBus

/**
 * showChildDetail turns on child work orders in the map state. In the non-replica path it also
 * decides whether the form manager is handed to the map screen.
 */
internal class NavigationToolbarUpdate(
    private val assetDetailScreen: AssetDetailScreen,
    private val showChildDetail: Boolean
) : () -> Unit {
    override fun invoke() {
        val featureListItem =
            assetDetailScreen.formManager.featureDetail.createFeatureListItem()
        if (featureListItem is ReplicaListItem && featureListItem.geometry == null) {
            // Look up the missing geometry off the UI thread before showing the map
            FxPlatform.getInstance().background {
                val replicaItem: ReplicaListItem = featureListItem
                // This runs inside the background block, so the search of the current module does
                // not hold the UI thread.
                val featureDetail = Replica.findFeature(
                    replicaItem.replicaItem, State.getInstance()
                        .currentModuleId, null
                )
                if (featureDetail != null) {
                    // Writes the found geometry onto the same list item that the foreground block
                    // then uses as the highlight feature.
                    replicaItem.geometry = featureDetail.geometry
                    FxPlatform
                        .getInstance()
                        .foreground {
                            // Unlike the branch below, this path sets no select state and passes
                            // no form manager to ShowMapScreen.
                            EventBus.getDefault().postSticky(
                                ShowMapFeatureEvent()
                                    .setFullScreen(true)
                                    .setClearsMap(true)
                                    .setMapState(
                                        MapState().setHighlightFeature(replicaItem)
                                            .setShowChildWorkOrders(
                                                showChildDetail
                                            )
                                    )
                            )
                            val text =
                                assetDetailScreen.formManager.featureDetail
                                    .displayText
                            Navigator
                                .push(
                                    ShowMapScreen(
                                        text
                                    )
                                )
                        }
                } else {
                    // Reached when no feature matches: no map event is posted and no screen is
                    // pushed.
                    BaseUiUtils.getInstance().show(
                        DialogArgs<Any>(
                            R.string.replica_item_unable_to_find_location_title,
                            R.string.replica_item_unable_to_find_location
                        )
                    )
                }
            }
        } else {
            // createFeatureListItem is called again here, so the highlight uses a new item rather
            // than the one tested above.
            val mapState =
                MapState().setHighlightFeature(
                    assetDetailScreen.formManager.featureDetail
                        .createFeatureListItem()
                )
                    .setShowChildWorkOrders(showChildDetail)
            // Asset and form details let the map search child domain items; other detail types
            // keep MapState's default select state.
            if (assetDetailScreen.formManager.featureDetail is AssetDetail
                ||
                assetDetailScreen.formManager.featureDetail is FormDetail
            ) {
                mapState.setSelectState(MapState.SelectState.SEARCH_CHILD_DOMAIN_ITEMS)
            }
            EventBus.getDefault()
                .postSticky(
                    ShowMapFeatureEvent()
                        .setFullScreen(true)
                        .setClearsMap(true)
                        .setMapState(mapState)
                )
            // When child detail is shown, the map screen gets no form manager; otherwise it gets
            // this screen's manager.
            val formManager: FxFormManager? = if (showChildDetail) null
            else assetDetailScreen.formManager
            // Inspection classifications take the map title from the form manager's title; all
            // others use the feature's display text.
            if (DomainItemClassification.get(
                    State.getInstance()
                        .currentClassificationId
                ).isCityworksInspectionClassification
            ) {
                Navigator.push(ShowMapScreen(assetDetailScreen.formManager
                    .title, formManager = formManager))
            } else {
                Navigator.push(
                    ShowMapScreen(
                        assetDetailScreen.formManager
                            .featureDetail.displayText, formManager = formManager
                    )
                )
            }
        }
    }
}
