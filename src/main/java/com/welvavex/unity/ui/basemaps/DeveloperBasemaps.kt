/*
 * Builds a longer basemap list than StandardBasemaps. It starts with four online map services
 * given by URL and one offline entry. It then adds the same factory styles and National Geographic
 * item as StandardBasemaps, written out here as separate literals.
 */
package com.welvavex.unity.ui.basemaps

import com.esri.arcgisruntime.mapping.BasemapStyle

object DeveloperBasemaps {

    /**
     * Map service REST endpoints, used as the url of the first four Online options.
     */
    private val url1 = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer"
    private val url2 = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer"
    private val url3 = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer"
    private val url4 = "https://gis.utility.example/gis/rest/services/BaseMapStreet/MapServer"

    /**
     * Builds a new list on each call, so changing the var fields of a returned option does not
     * affect later calls.
     */
    fun getOptions(): List<BasemapOption> {
        // Online entries set their type explicitly, while the rest take the Factory default. The
        // offline entry keeps the default empty url. Several names share one style; for example,
        // "Imagery With Labels" and "Imagery With Labels Vector" both map to ARCGIS_IMAGERY.
        // Because the name is a data class property, such pairs still compare unequal.
        return listOf(
            BasemapOption("ESRI Topo", BasemapOptionType.Online, url = url1),
            BasemapOption("ESRI Aerial", BasemapOptionType.Online, url = url2),
            BasemapOption("ESRI World Street", BasemapOptionType.Online, url = url3),
            BasemapOption("Customer Basemap", BasemapOptionType.Online, url = url4),
            BasemapOption("Customer BaseMapStreet Offline",BasemapOptionType.Offline),

            BasemapOption("Dark Gray Canvas Vector", factoryBasemapType = BasemapStyle.ARCGIS_DARK_GRAY),
            BasemapOption("Imagery", factoryBasemapType = BasemapStyle.ARCGIS_IMAGERY_STANDARD),
            BasemapOption("Imagery With Labels", factoryBasemapType = BasemapStyle.ARCGIS_IMAGERY),
            BasemapOption("Imagery With Labels Vector", factoryBasemapType = BasemapStyle.ARCGIS_IMAGERY),
            BasemapOption("Light Gray Canvas", factoryBasemapType = BasemapStyle.ARCGIS_LIGHT_GRAY),
            BasemapOption("Light Gray Canvas_Vector", factoryBasemapType = BasemapStyle.ARCGIS_LIGHT_GRAY),
            BasemapOption(
                "National Geographic",
                BasemapOptionType.Online,
                url = "https://www.arcgis.com/home/item.html?id=f33a34de3a294590ab48f246e99958c9"
            ),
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
