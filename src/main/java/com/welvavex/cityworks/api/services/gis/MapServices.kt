/*
 * Implements the map service calls on a single shared object that sends JSON POST requests through
 * a CityworksAPIService. Each method follows the same path: build a body, choose an endpoint path,
 * attach a token looked up by the service's base URL, then fetch and decode the response with a
 * serializer specific to that endpoint. The decoded result is then turned into an Answer. The
 * service field is shared state and must be set before any method runs.
 */
package com.welvavex.cityworks.api.services.gis

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.AllLayers
import com.welvavex.cityworks.api.models.GISLayer
import com.welvavex.cityworks.api.models.MapServiceConfiguration
import com.welvavex.cityworks.api.models.MobileMapCache
import com.welvavex.cityworks.api.models.SimpleGisServiceInfo
import com.welvavex.cityworks.api.support.GisLayerResponse
import com.welvavex.cityworks.api.support.MobileMapCacheResponse
import com.welvavex.cityworks.api.support.SimpleGisServiceInfoResponse

object MapServices : IMapServices {

    /**
     * Because it is lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException, so it must be set before the first call.
     */
    lateinit var service: CityworksAPIService

    override suspend fun configuration(mapServiceConfiguration: MapServiceConfiguration): Answer<List<SimpleGisServiceInfo>> {
        // Encodes the request with the service's jsonWithoutNull encoder and the generated
        // MapServiceConfiguration serializer, then turns the JSON element into a string for the
        // POST body.
        val payload =
            service.jsonWithoutNull.encodeToJsonElement(MapServiceConfiguration.serializer(), mapServiceConfiguration).toString()
        val path = "services/Gis/MapService/Configuration"
        val request =
            service.makePostRequest(path, payload, token = CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse(request,
            SimpleGisServiceInfoResponse.serializer()
        )
        // A failed fetch passes its own error code and message through unchanged.
        if (response.isFailure) return Answer(
            response.errorCode,
            response.message
        ) //handle failure here
        // The outer value is the decoded response wrapper and the inner one is its list; an empty
        // list is not null, so it still comes back as a success.
        return response.value?.value?.let {
            Answer(
                it
            )
        }
            ?: Answer(1, "Null Value Error") //response was a success, but Value was null, handle it accordingly.
    }

    override suspend fun forUser(): Answer<List<SimpleGisServiceInfo>> {
        // This call has no inputs, so the body is an empty JSON object.
        val payload =
            "{}"
        val path = "services/Gis/MapService/User"
        val request =
            service.makePostRequest(path, payload, token = CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse(request,
            SimpleGisServiceInfoResponse.serializer()
        )
        if (response.isFailure) return Answer(
            response.errorCode,
            response.message
        ) //handle failure here
        return response.value?.value?.let {
            Answer(
                it
            )
        }
            ?: Answer(1, "Null Value Error") //response was a success, but Value was null, handle it accordingly.

    }

    override suspend fun mobileMapCachesByIds(mobileMapCacheIds: List<Int>): Answer<List<MobileMapCache>> {
        // The body is built with a string template around the ids' json() rendering, and
        // trimIndent removes the indentation shared by the raw string's lines.
        val payload =
        """
            {
                "MobileMapCacheIds":${mobileMapCacheIds.json()}
            }
        """.trimIndent()
        val path = "services/Gis/MapService/MobileMapCachesByIds"
        val request =
            service.makePostRequest(path, payload, token = CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse(request,
            MobileMapCacheResponse.serializer()
        )
        if (response.isFailure) return Answer(
            response.errorCode,
            response.message
        ) //handle failure here
        return response.value?.value?.let {
            Answer(
                it
            )
        }
            ?: Answer(1, "Null Value Error") //response was a success, but Value was null, handle it accordingly.
    }

    override suspend fun allLayers(allLayers: AllLayers): Answer<List<GISLayer>> {
        val payload =
            service.jsonWithoutNull.encodeToJsonElement(AllLayers.serializer(), allLayers).toString()
        // Unlike the other three endpoints, this path sits under services/Ams instead of
        // services/Gis/MapService.
        val path = "services/Ams/Gis/AllLayers"
        val request =
            service.makePostRequest(path, payload, token = CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse(request,
            GisLayerResponse.serializer()
        )
        if (response.isFailure) return Answer(
            response.errorCode,
            response.message
        ) //handle failure here
        return response.value?.value?.let {
            Answer(
                it
            )
        }
            ?: Answer(1, "Null Value Error") //response was a success, but Value was null, handle it accordingly.
    }

}
