/*
 * Supplies the standard basemap choices: ESRI factory styles plus one online item, whose address
 * is shared as a public constant. DeveloperBasemaps repeats these entries as its own literals, so
 * the two lists stay alike only when both are edited together.
 */
package com.welvavex.unity.ui.basemaps

import com.esri.arcgisruntime.mapping.BasemapStyle

object StandardBasemaps {

    /**
     * Item URL of the National Geographic option, an online basemap.
     */
    val NATIONAL_GEOGRAPHIC = "https://www.arcgis.com/home/item.html?id=f33a34de3a294590ab48f246e99958c9"

    /**
     * Returns a new list on each call. Every entry but National Geographic is Factory type with the
     * default url.
     */
    fun getOptions(): List<BasemapOption> {
        // Entries that share a style differ only by name. For example, "Streets" and "Streets With
        // Relief Vector" both use ARCGIS_STREETS_RELIEF, so a match on factoryBasemapType alone
        // cannot tell them apart, while a match on name can.
        return listOf(
            BasemapOption("Dark Gray Canvas Vector", factoryBasemapType = BasemapStyle.ARCGIS_DARK_GRAY),
            BasemapOption("Imagery", factoryBasemapType = BasemapStyle.ARCGIS_IMAGERY_STANDARD),
            BasemapOption("Imagery With Labels", factoryBasemapType = BasemapStyle.ARCGIS_IMAGERY),
            BasemapOption("Imagery With Labels Vector", factoryBasemapType = BasemapStyle.ARCGIS_IMAGERY),
            BasemapOption("Light Gray Canvas", factoryBasemapType = BasemapStyle.ARCGIS_LIGHT_GRAY),
            BasemapOption("Light Gray Canvas_Vector", factoryBasemapType = BasemapStyle.ARCGIS_LIGHT_GRAY),
            BasemapOption("National Geographic", BasemapOptionType.Online, url = NATIONAL_GEOGRAPHIC),
            BasemapOption("Navigation Vector", factoryBasemapType = BasemapStyle.ARCGIS_NAVIGATION),
            BasemapOption("Oceans", factoryBasemapType = BasemapStyle.ARCGIS_OCEANS),
            BasemapOption("Openstreet Map", factoryBasemapType = BasemapStyle.OSM_STANDARD),
            BasemapOption("Streets", factoryBasemapType = BasemapStyle.ARCGIS_STREETS_RELIEF),
            BasemapOption("Streets Night_Vector", factoryBasemapType = BasemapStyle.ARCGIS_STREETS_NIGHT),
            BasemapOption("Streets With Relief Vector", factoryBasemapType = BasemapStyle.ARCGIS_STREETS_RELIEF),
            BasemapOption("Streets Vector", factoryBasemapType = BasemapStyle.ARCGIS_STREETS),
            BasemapOption("Topographic", factoryBasemapType = BasemapStyle.ARCGIS_TOPOGRAPHIC),
            BasemapOption("Terrain With Labels", factoryBasemapType = BasemapStyle.ARCGIS_TERRAIN),
            BasemapOption("Terrain With Labels Vector", factoryBasemapType = BasemapStyle.ARCGIS_TERRAIN),
            BasemapOption("Topographic Vector", factoryBasemapType = BasemapStyle.ARCGIS_TOPOGRAPHIC)
        )
    }
}
