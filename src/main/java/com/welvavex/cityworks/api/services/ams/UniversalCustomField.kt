/*
 * Looks up custom field definitions by posting domain IDs and table types to the
 * UniversalCustomField/ByType endpoint, authenticated with a token for service.baseUrl. The
 * constants are the table type codes callers pass in tableTypes, for example WORK_ORDER (4).
 * Failures pass through, and a success with no value becomes error code 1.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.cityworks.api.support.CWFieldBaseResponse

object UniversalCustomField: IUniversalCustomField {

    /**
     * Must be set before byType is called, or the lateinit access throws.
     */
    lateinit var service : CityworksAPIService

    /**
     * Pass these in tableTypes; several can be combined, e.g. listOf(INSPECTION, REQUEST) sends 2
     * and 3.
     */
    const val CONTRACT = 0
    const val CUSTOMER_CALL = 1
    const val INSPECTION = 2
    const val REQUEST = 3
    const val WORK_ORDER = 4

    override suspend fun byType(domainIds: List<Int>, tableTypes: List<Int>): Answer<List<CWFieldBase>> {
        val data = """
            {
                "DomainIds": ${domainIds.json()},
                "TableTypes": ${tableTypes.json()}
                
            }
        """.trimIndent()

        val request = service.makePostRequest("services/Ams/UniversalCustomField/ByType", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, CWFieldBaseResponse.serializer())

        if (response.isFailure)
            return Answer(response.errorCode,response.message)
        else {
            // Only a non-null inner value counts as success, even if the list is empty.
            response.value?.value?.let {
                return Answer(it)
            }
        }

        return Answer(1,"Null Value Error")
    }
}
