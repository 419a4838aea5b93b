package com.welvavex.unity.ui.appscreen

import com.esri.arcgisruntime.tasks.geocode.GeocodeResult
import com.welvavex.unity.State
import javafx.application.Platform

/**
 * Function that will store the results of an address search and show them.
 *
 * @param mapScreen [BaseMapScreen] the map screen
 */
internal class AddressSearchResultsHandler(private val mapScreen: BaseMapScreen) :
    (List<GeocodeResult>) -> Unit {

    override fun invoke(geoCodeResultList: List<GeocodeResult>) {
        // Results arriving after the search type left ADDRESS are dropped.
        if (State.getInstance().searchType == State.SearchType.ADDRESS) {
            State.getInstance().locationSearchResults[mapScreen.filterText] = geoCodeResultList
            // Cached by filter text first; the UI update is queued for the JavaFX thread.
            Platform.runLater { mapScreen.showAddressSearchResults() }
        }
    }
}
