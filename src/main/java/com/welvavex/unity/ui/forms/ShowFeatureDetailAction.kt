/*
 * Shows a feature detail full screen over the current form page and marks the given work order as
 * selected in the domain item list. Search results on the top AppScreen are dismissed first. If
 * the top screen is not an AppScreen, the dismissal and the selection update are skipped.
 */
package com.welvavex.unity.ui.forms

import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.ShowDetailFeatureEvent
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.util.FxUiUtils

internal class ShowFeatureDetailAction(
    private val featureDetail: FeatureDetail,
    private val assetDetailScreen: AssetDetailScreen,
    private val workOrderId: Long
) : () -> Unit {

    override fun invoke() {
        val appScreen = Navigator.peek()?.screen as? AppScreen
        appScreen?.dismissSearchResults()
        val event = ShowDetailFeatureEvent(
            featureDetail.createFeatureListItem(),
            true,
            ShowDetailFeatureEvent.PresentationType.FullScreen
        )
        // The non-null assertion requires the form manager to have a current page when this runs.
        val currentFormPage = assetDetailScreen.formManager.currentFormPage!!
        FxUiUtils.showFeatureDetailScreen(event, currentFormPage, assetDetailScreen.domainItemContext)
        appScreen?.domainItemsPage?.selectedId = workOrderId
    }
}
