/*
 * Declares a lookup of code descriptions grouped by code type into a map.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.CodeDesc

interface ICodes {
    suspend fun byCodeType(codeTypes: List<String>): Answer<Map<String, List<CodeDesc>>>
}
