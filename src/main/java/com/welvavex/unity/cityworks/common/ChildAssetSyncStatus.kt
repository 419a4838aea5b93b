/*
 * Lists sync states of a child asset, including deleted and added variants.
 */
package com.welvavex.unity.cityworks.common

enum class ChildAssetSyncStatus {
    SYNCED,
    UNSYNCED,
    DELETED,
    ADDED,
    ADDED_UNSYNCED
}
