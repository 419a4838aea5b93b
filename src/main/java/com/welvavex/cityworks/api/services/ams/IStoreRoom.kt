/*
 * Declares one suspending call that lists storerooms as code and description pairs, taking a
 * canIssue flag.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.CodeDesc

interface IStoreRoom {
    suspend fun storerooms(canIssue: Boolean): Answer<List<CodeDesc>>
}
