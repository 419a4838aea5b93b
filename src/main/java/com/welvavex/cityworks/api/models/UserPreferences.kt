/*
 * Holds a user's map, layer and display settings as they travel in JSON. kotlinx.serialization
 * maps each PascalCase key named in @SerialName onto a camelCase Kotlin property, so renaming a
 * property leaves the wire format unchanged, while editing a @SerialName string changes it. Every
 * property is a nullable var, so callers can read or overwrite any setting after decoding.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization treats each key as optional: a key
 * missing from the input decodes to null instead of throwing. UserPreference needs its own
 * serializer for the data list to compile.
 */
@Serializable
data class UserPreferences(
    @SerialName("ClusterEventLayers")
    var clusterEventLayers: Boolean? = null,
    @SerialName("Data")
    var `data`: List<UserPreference>? = null,
    @SerialName("DistrictFieldName")
    var districtFieldName: String? = null,
    @SerialName("DistrictLayerName")
    var districtLayerName: String? = null,
    @SerialName("EquipmentTreeDisplayText")
    var equipmentTreeDisplayText: String? = null,
    @SerialName("MapFavorites")
    var mapFavorites: List<String>? = null,
    @SerialName("MapPageFieldName")
    var mapPageFieldName: String? = null,
    @SerialName("MapPageLayerName")
    var mapPageLayerName: String? = null,
    @SerialName("MapSelectionBaseColor")
    var mapSelectionBaseColor: String? = null,
    @SerialName("MapSelectionBaseFill")
    var mapSelectionBaseFill: String? = null,
    @SerialName("MapSelectionBaseStroke")
    var mapSelectionBaseStroke: String? = null,
    @SerialName("MapSelectionSelectedColor")
    var mapSelectionSelectedColor: String? = null,
    @SerialName("MapSelectionSelectedFill")
    var mapSelectionSelectedFill: String? = null,
    @SerialName("MapSelectionSelectedStroke")
    var mapSelectionSelectedStroke: String? = null,
    @SerialName("MaterialTreeDisplayText")
    var materialTreeDisplayText: String? = null,
    @SerialName("ShopFieldName")
    var shopFieldName: String? = null,
    @SerialName("ShopLayerName")
    var shopLayerName: String? = null,
    @SerialName("SpatialReference")
    var spatialReference: Int? = null,
    @SerialName("TileNoFieldName")
    var tileNoFieldName: String? = null,
    @SerialName("TileNoLayerName")
    var tileNoLayerName: String? = null
)
