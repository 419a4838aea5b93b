package com.welvavex.unity.model.config

import com.welvavex.unity.data.ConfigData

/**
 * Collects the REST URLs of the MapServices related to the given user into [mapServicesUrlList].
 * mapServices are considered as related to the user if,
 * MapService is used in at least one of the modules returned for the user.
 */
private fun findRelatedMapServices(tempDb: Boolean, mapServicesUrlList: HashSet<String>, userId: Long) {
    for (moduleId in ConfigData.queryModuleIdsForUser(tempDb, userId)) {
        val moduleMapLayers = ConfigData.queryModuleMapLayerSelections(tempDb, moduleId)
        val mapLayerIds = HashSet<Long>()
        mapLayerIds.addAll(moduleMapLayers.map { it.mapLayer.id })
        val mapLayers = ConfigData.queryMapLayers(tempDb, mapLayerIds)
        mapServicesUrlList.addAll(mapLayers.values.map { it.mapService.restUrl })
    }
}

/**
 * Never returns null; artifacts that pass keep their input order.
 */
fun filterMobileReplicasRelatedToUser(userId: Long, artifacts: List<Artifact>): List<Artifact>? {
    val mapServicesUrlSet = HashSet<String>()
    val filteredArtifacts = ArrayList<Artifact>()
    // Both the temporary and the main database are searched, and the set holds each URL once even
    // when both databases hold it.
    findRelatedMapServices(true, mapServicesUrlSet, userId)
    findRelatedMapServices(false, mapServicesUrlSet, userId)
    artifacts.forEach {
        var artifactName = it.name
        // Only the part of the name before '@' is compared with the map service URLs
        if (it.name.contains("@")) artifactName = it.name.substring(0,it.name.indexOf("@"))
        // Artifacts of other types are always kept. A replica named "a/rest@x" is kept only if
        // "a/rest" is a related URL.
        if (it.artifactType != ArtifactType.Type.ArcgisMobileReplica || mapServicesUrlSet.contains(artifactName))
            filteredArtifacts.add(it)
    }
    return filteredArtifacts;
}
