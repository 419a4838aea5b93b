/*
 * Gives a concrete list type so many map cache entries can be deserialized at once.
 */
package com.welvavex.unity.data

class CityworksMapCacheConfigList : ArrayList<CityworksMapCacheConfig>()
