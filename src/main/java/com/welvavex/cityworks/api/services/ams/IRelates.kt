/*
 * Declares one suspending lookup that takes a ByTableName request and answers with a list of
 * RelEmpToField records.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.relates.ByTableName
import com.welvavex.cityworks.api.models.relates.RelEmpToField

interface IRelates {
    suspend fun byTableName(byTableName: ByTableName): Answer<List<RelEmpToField>>
}
