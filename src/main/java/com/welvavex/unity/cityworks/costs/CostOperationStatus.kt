/*
 * Enumerates the three states a cost operation can carry: added, synced, deleted.
 */
package com.welvavex.unity.cityworks.costs

enum class CostOperationStatus  {
    ADDED,
    SYNCED,
    DELETED
}
