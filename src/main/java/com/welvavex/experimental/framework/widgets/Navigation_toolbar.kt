/*
 * Picks the navigation toolbar background color from an item classification, which defaults to the
 * classification currently selected in the global State. Inspection, work-order and
 * service-request classifications each get their own color, checked in that order. An id with no
 * classification, or any other classification, falls back to the standard toolbar color.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.ui.Color
import com.welvavex.unity.State
import com.welvavex.unity.model.common.DomainItemClassification

fun getNavToolBarBackgroundColor(domainItemClassificationId: Long = State.getInstance().currentClassificationId) : Color {
    val domainItemClassification = DomainItemClassification.get(domainItemClassificationId)
    return if (domainItemClassification != null) {
        when {
            domainItemClassification.isCityworksInspectionClassification -> Colors.cityworksInspectionColor
            domainItemClassification.isCityworksWorkOrderClassification -> Colors.cityworksWorkorderColor
            domainItemClassification.isCityworksServiceRequestClassification -> Colors.cityworksServiceRequestColor
            else -> Colors.navigationToolbarColor
        }
    } else {
        Colors.navigationToolbarColor
    }
}
