/*
 * Lists the sync states an activity can take: synced, draft or unsynced.
 */
package com.welvavex.unity.cityworks.common

enum class ActivitySyncStatus {
    SYNCED,
    DRAFT,
    UNSYNCED
}
