/*
 * Starts the screen's create flow with the filtered features and the id of the first
 * classification flagged as a Cityworks inspection. If no classification matches, the id passed is
 * null.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.model.common.DomainItemClassification

internal class CityworksInspectionCreateAction(private val classifications: Collection<DomainItemClassification>,
                                               private val screen: BaseMapScreen,
                                               private val filteredFeatures: List<FeatureListItem>) : () -> Unit {
    override fun invoke() {
        val inspectionClassificationId = classifications.firstOrNull { it.isCityworksInspectionClassification }?.id
        screen.startCreateActivityFlow(inspectionClassificationId, filteredFeatures)
    }
}
