/*
 * Holds one process-wide token plus the GIS login details used to renew it. getToken returns the
 * stored token; only when that is null and a GIS token is set does it authenticate anew through a
 * fresh CityworksAPIService.
 */
package com.welvavex.cityworks.api

// Manages token interaction
object CityworksTokenManager {

    var token: String? = null
    var gisToken:String = ""
    var loginName:String = ""
    var gisTokenUrl:String = ""
    suspend fun getToken( baseUrl:String ) : String? {
        if ( token == null ) {
            if ( gisToken.count() > 0 ) {
                val api = CityworksAPIService(baseUrl)
                val result = api.authenticateGisToken(loginName, gisToken, gisTokenUrl)
                if (result.isSuccess)
                    token = result.value
            }
        }
        return token
    }

    fun deleteToken() {
        if (token != null)
            token = null
    }
}
