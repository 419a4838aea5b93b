/*
 * Declares a suspending fetch of preference domains, wrapped in an Answer.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.PreferenceDomain

interface IDesigner {
    suspend fun preferences(): Answer<List<PreferenceDomain>>
}
