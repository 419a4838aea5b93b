/*
 * Declares one suspending call that runs an Execute request and returns each result row as a map
 * of strings to raw JsonElement values.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.Execute
import kotlinx.serialization.json.JsonElement

interface ISearchRequest {
    suspend fun executeSearch(execute: Execute): Answer<List<Map<String, JsonElement>>>
}
