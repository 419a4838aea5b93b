/*
 * Turns the codes of the GLACCOUNT code type fetched from the Cityworks API into string-keyed
 * domain values for the cw_account table. It keeps the order the API returns them in, and it logs
 * an error and returns an empty list when the fetch fails or yields nothing.
 */
package com.welvavex.unity.cityworks.costs.domainvalues

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.model.forms.DomainValue

object AccountDomainValues {

    suspend fun fetchDomainValues(
        cityworksAPI: CityworksAPI
    ): List<DomainValue> {

        val result = cityworksAPI.fetchCodes(listOf("GLACCOUNT"))

        // Only a successful fetch with a non-empty map is mapped here. A map that lacks the
        // GLACCOUNT key still returns an empty list from this branch and never reaches the log
        // below.
        if (!result.isFailure && !result.value.isNullOrEmpty()) {

            return result.value!!
                .getOrElse("GLACCOUNT") { emptyList<CodeDesc>() }
                .mapIndexed { index, code ->

                    DomainValue(
                        fieldTable = "cw_account",
                        code = code.code,
                        value = code.description
                    ).apply {
                        // The sort order is the code's position in the API's list, so the first
                        // code gets 0.
                        sortOrder = index
                        keyType = DomainValue.KeyType.String
                    }
                }
        }

        LogUtils.e("Cityworks Custom Code Type 'GLACCOUNT' does not exist or has no Codes.")

        return emptyList()
    }
}
