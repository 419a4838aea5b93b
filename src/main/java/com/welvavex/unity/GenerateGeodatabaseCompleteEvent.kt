/*
 * Event signalling that geodatabase generation has finished for the feature service at
 * featureServiceURL.
 */
package com.welvavex.unity

import com.welvavex.util.AbstractEvent

class GenerateGeodatabaseCompleteEvent(
    var featureServiceURL: String
) : AbstractEvent()
