/*
 * Pairs a service URL with its geodatabase generation status.
 */
package com.welvavex.unity.ui.featurelayers

import com.welvavex.util.arcgis.GeodatabaseGenerationStatus

internal data class GeodatabaseStatusItemModel(val serviceUrl: String, val geoDatabaseStatus: GeodatabaseGenerationStatus)
