/*
 * Holds a single mutable integer count, zero unless given at construction.
 */
package com.welvavex.unity.cityworks.workorders

class AssetDeletedEvent(var assetCount: Int = 0)
