/*
 * Serializable pair of an entity type and an entity uid, both empty by default.
 */
package com.welvavex.cityworks.api.json

import kotlinx.serialization.Serializable

@Serializable
data class CostAssetJson(
    var entityType: String = "",
    var entityUid: String = ""
)
