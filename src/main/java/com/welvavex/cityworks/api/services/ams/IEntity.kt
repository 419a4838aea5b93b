/*
 * Declares lookups of entity groups, entity types, configurations and asset aliases, each returned
 * through a suspending Answer.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.entity.AssetAlias
import com.welvavex.cityworks.api.models.entity.Configuration
import com.welvavex.cityworks.api.models.entity.EntityConfiguration
import com.welvavex.cityworks.api.models.entity.PWEntity
import com.welvavex.cityworks.api.models.entity.PWModule

interface IEntity {
    suspend fun groups(): Answer<List<PWModule>>
    suspend fun types(entityGroups: List<String>): Answer<List<PWEntity>>
    /**
     * Unlike types, results come back in a map keyed by String rather than in one flat list.
     */
    suspend fun pwEntities(codes: List<String>): Answer<Map<String, List<PWEntity>>>
    /**
     * Takes one Configuration value and returns a list of entity configurations.
     */
    suspend fun configuration(configuration: Configuration): Answer<List<EntityConfiguration>>
    suspend fun allAliases(): Answer<List<AssetAlias>>
}
