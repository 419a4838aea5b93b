package com.welvavex.unity.ui.basemaps

import com.esri.arcgisruntime.mapping.BasemapStyle

/**
 * BasemapOption represents either an ESRI Factory Basemap type or an offline/online basemap URL
 */
data class BasemapOption(val name: String,
                         var optionType: BasemapOptionType = BasemapOptionType.Factory,
                         val factoryBasemapType : BasemapStyle = BasemapStyle.ARCGIS_IMAGERY_STANDARD,
                         var url: String = "")
