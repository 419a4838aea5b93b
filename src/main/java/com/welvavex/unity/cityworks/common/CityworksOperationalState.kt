/*
 * Holds two mutable flags, both false by default; Cityworks counts as enabled only when both are
 * true.
 */
package com.welvavex.unity.cityworks.common

data class CityworksOperationalState(
    var hasCityworksApplication: Boolean = false,
    var isCityworksLicenced : Boolean = false) {

    fun isCityworksEnabled() : Boolean {
        return hasCityworksApplication && isCityworksLicenced
    }
}
