/*
 * Dismisses search results on the top AppScreen, closes the map screen's secondary top bar if it
 * is shown, and reloads the domain items page when there is one.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.ui.Navigator

internal class RefreshAfterDraftInspections(private val mapScreen: BaseMapScreen) :
    () -> Unit {

    override fun invoke() {
        (Navigator.peek()?.screen as? AppScreen)?.dismissSearchResults()

        if (mapScreen.secondaryTopBar != null)
            mapScreen.dismissSecondaryTopBar()

        mapScreen.domainItemsPage?.apply { reload() }
    }
}
