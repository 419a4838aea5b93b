/*
 * Wraps five POST endpoints under services/Ams/Entity behind IEntity and turns each server reply
 * into an Answer. Every method follows the same path: it may build a JSON body, gets a token for
 * service.baseUrl from CityworksTokenManager, posts through service.makePostRequest, and decodes
 * the reply with that endpoint's serializer in service.fetchResponse. A failed response passes its
 * error code and message through unchanged, and a missing payload becomes error code 1. Nothing
 * else is shared between calls except the service field.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.entity.AssetAlias
import com.welvavex.cityworks.api.models.entity.Configuration
import com.welvavex.cityworks.api.models.entity.EntityConfiguration
import com.welvavex.cityworks.api.models.entity.PWEntity
import com.welvavex.cityworks.api.models.entity.PWModule
import com.welvavex.cityworks.api.support.AllAliasesResponse
import com.welvavex.cityworks.api.support.ConfigurationResponse
import com.welvavex.cityworks.api.support.EntityGroupsResponse
import com.welvavex.cityworks.api.support.EntityPwEntitiesResponse
import com.welvavex.cityworks.api.support.EntityTypesResponse

object Entity : IEntity {
    /**
     * Never assigned in this object, so it must be set from outside before any method runs;
     * otherwise reading it throws UninitializedPropertyAccessException.
     */
    lateinit var service: CityworksAPIService

    override suspend fun groups(): Answer<List<PWModule>> {
        val response =
            service.fetchResponse(
                service.makePostRequest(
                    "services/Ams/Entity/Groups",
                    token = CityworksTokenManager.getToken(service.baseUrl)
                ),
                EntityGroupsResponse.serializer()
            )
        // Checked before value is read, so a failed call keeps the server's errorCode and message
        // instead of reaching the null-value fallback below.
        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        // The elvis return fires before Answer is built, so a null value gives error
        // code 1 with "Null Value Error", never a success wrapping null.
        return Answer(
            response.value?.value ?: return Answer(1,"Null Value Error")
        )
    }

    override suspend fun types(entityGroups: List<String>): Answer<List<PWEntity>> {
        // The body is assembled by string interpolation, with the list spliced in as the
        // EntityGroups field by the json(true) extension; the key is sent even when the list is
        // empty.
        val model = """
            {
                "EntityGroups": ${entityGroups.json(true)}
            }
        """.trimIndent()
        val response =
            service.fetchResponse(
                service.makePostRequest(
                    "services/Ams/Entity/Types",
                    model,
                    token = CityworksTokenManager.getToken(service.baseUrl)
                ),
                EntityTypesResponse.serializer()
            )
        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        return Answer(
            response.value?.value ?: return Answer(1,"Null Value Error")
        )
    }

    override suspend fun allAliases(): Answer<List<AssetAlias>> {
        val response =
            service.fetchResponse(
                service.makePostRequest(
                    "services/Ams/Entity/AllAliases",
                    token = CityworksTokenManager.getToken(service.baseUrl)
                ),
                AllAliasesResponse.serializer()
            )
        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        return Answer(
            response.value?.value ?: return Answer(1,"Null Value Error")
        )
    }

    override suspend fun pwEntities(codes: List<String>): Answer<Map<String, List<PWEntity>>> {
        // Built the same way as in types, but the list goes into a Codes field.
        val model = """
            {
                "Codes": ${codes.json(true)}
            }
        """.trimIndent()
        val response =
            service.fetchResponse(
                service.makePostRequest(
                    "services/Ams/Entity/PwEntities",
                    model,
                    token = CityworksTokenManager.getToken(service.baseUrl)
                ),
                EntityPwEntitiesResponse.serializer()
            )
        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        // Null lists inside the map become empty lists, so a reply like {"A": null, "B": [x]}
        // yields {"A": [], "B": [x]}. Only a null map as a whole becomes error code 1.
        return Answer(
            response.value?.value?.mapValues { it.value.orEmpty() }
                ?: return Answer(1,"Null Value Error")
        )
    }

    override suspend fun configuration(configuration: Configuration): Answer<List<EntityConfiguration>> {
        // Unlike the other bodies, this one is encoded from the Configuration object with the
        // service's jsonWithoutNull instance, and toString gives the JSON text sent as the request
        // body.
        val model = service
            .jsonWithoutNull
            .encodeToJsonElement(
                Configuration.serializer(),
                configuration
            ).toString()
        val response =
            service.fetchResponse(
                service.makePostRequest(
                    "services/Ams/Entity/Configuration",
                    model,
                    token = CityworksTokenManager.getToken(service.baseUrl)
                ),
                ConfigurationResponse.serializer()
            )
        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        // Unlike pwEntities, the list is returned as decoded, and error code 1 applies only when
        // the whole value is null.
        return Answer(
            response.value?.value
                ?: return Answer(1,"Null Value Error")
        )
    }
}
