package com.welvavex.unity.cityworks.workorders

import kotlinx.serialization.Serializable

/**
 * Contains the information about deleted asset.
 */
@Serializable
data class DeletedAssetModel(
    val entityUid: String,
    val entityType: String
)
