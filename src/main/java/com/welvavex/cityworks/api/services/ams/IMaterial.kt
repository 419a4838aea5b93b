/*
 * Declares a suspending fetch of material records by material ids.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.crew.MaterialBase

interface IMaterial {
    suspend fun byIds(materialIds: List<Int>): Answer<List<MaterialBase>>
}
