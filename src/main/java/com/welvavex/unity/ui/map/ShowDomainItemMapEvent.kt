/*
 * Map-feature event carrying an optional feature detail, null until a caller sets it.
 */
package com.welvavex.unity.ui.map

import com.welvavex.unity.data.FeatureDetail

public class ShowDomainItemMapEvent : ShowMapFeatureEvent() {
    var featureDetail: FeatureDetail?= null
}
