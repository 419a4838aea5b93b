package com.welvavex.util.arcgis

/**
 * Enumeration representing geodatabase generation status.
 */
enum class GeodatabaseGenerationStatus {
    /**
     * This is also the state after reset and for services without a stored cache entry.
     */
    NotConfigured,
    Generated,
    InProgress,
    Failed,
}
