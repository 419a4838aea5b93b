package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.ui.MapManager

/**
 * Passes the selected work order type and features on to [MapManager]
 */
internal object WorkOrderTypeSelectionHandler : (Pair<Long, List<FeatureListItem>>) -> Unit {
    override fun invoke(arg: Pair<Long, List<FeatureListItem>>) {
        // First is the work order type id, second the selected features.
        val (workOrderTypeId, featureItems) = arg
        MapManager.workOrderTypeSelected(workOrderTypeId, featureItems)
    }
}
