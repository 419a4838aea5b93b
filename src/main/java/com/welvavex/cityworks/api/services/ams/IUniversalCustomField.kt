/*
 * Declares one suspending lookup of universal custom fields that takes lists of domain ids and
 * table types.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.CWFieldBase

interface IUniversalCustomField {
    suspend fun byType(domainIds: List<Int>, tableTypes: List<Int>): Answer<List<CWFieldBase>>
}
