/*
 * Pairs a REST URL with a layer index as a value; equality and hashing use both fields, and
 * toString joins them with a slash, so base and 3 print as base/3.
 */
package com.welvavex.unity.cityworks.common

data class MapLayerEntry(var restUrl: String, var layerIndex: Int) {
    override fun hashCode(): Int {
        var result = restUrl.hashCode()
        result = 31 * result + layerIndex.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MapLayerEntry) return false

        if (restUrl != other.restUrl) return false
        if (layerIndex != other.layerIndex) return false

        return true
    }

    override fun toString(): String {
        return "$restUrl/$layerIndex"
    }
}
