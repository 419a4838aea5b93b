/*
 * Stores the chosen domain item's id as the page selection. When launchDetails is true, it also
 * opens an AssetDetailScreen for the item's list item, which must be a FeatureListItem. The new
 * screen goes into the map screen's border pane. If an AssetDetailScreen is already on top of the
 * Navigator, the new one replaces it instead of stacking on it.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.domainitems.DomainItemDisplayItem
import com.welvavex.unity.ui.forms.AssetDetailScreen

/**
 * Function that will handle when a domain item has been selected
 *
 * @param mapScreen [BaseMapScreen] the map screen
 */
internal class DomainItemSelectHandler(private val mapScreen: BaseMapScreen) :
    (DomainItemDisplayItem, Boolean) -> Unit {
    override fun invoke(domainItemDisplayItem: DomainItemDisplayItem, launchDetails: Boolean) {
        mapScreen.domainItemsPage!!.selectedId = domainItemDisplayItem.id
        if (launchDetails) {
            val currentItem = Navigator.peek()
            val assetDetailScreen = AssetDetailScreen(
                domainItemDisplayItem.domainItemListItem!! as FeatureListItem,
                true,
                0,
                false,
                false
            )
            if (currentItem?.screen is AssetDetailScreen) {
                // Don't push an AssetDetailScreen on top of an AssetDetailScreen
                Navigator.pop {
                    Navigator.push(
                        assetDetailScreen,
                        mapScreen.borderPane!!
                    )
                    // Tab selection is refreshed only on the replace path, after the new screen
                    // has been pushed.
                    mapScreen.classificationTabs.refreshTabSelection()
                }
            } else {
                Navigator.push(
                    assetDetailScreen,
                    mapScreen.borderPane!!
                )
            }
        }
    }
}
