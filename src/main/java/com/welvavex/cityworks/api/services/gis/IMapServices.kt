/*
 * Declares suspending calls that fetch GIS map service data and wrap either the result list or an
 * error code and message in an Answer.
 */
package com.welvavex.cityworks.api.services.gis

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.AllLayers
import com.welvavex.cityworks.api.models.GISLayer
import com.welvavex.cityworks.api.models.MapServiceConfiguration
import com.welvavex.cityworks.api.models.MobileMapCache
import com.welvavex.cityworks.api.models.SimpleGisServiceInfo

interface IMapServices {
    suspend fun configuration(mapServiceConfiguration: MapServiceConfiguration) : Answer<List<SimpleGisServiceInfo>>
    suspend fun forUser(): Answer<List<SimpleGisServiceInfo>>
    /**
     * Takes integer cache ids and returns the matching mobile map caches.
     */
    suspend fun mobileMapCachesByIds(mobileMapCacheIds: List<Int>) : Answer<List<MobileMapCache>>
    suspend fun allLayers(allLayers: AllLayers): Answer<List<GISLayer>>
}
