package com.welvavex.unity.data

/**
 * A basemap offered in the basemap list: the name shown and the value stored as the user's choice.
 */
data class BasemapListItem(val displayName: String, val value: String)
