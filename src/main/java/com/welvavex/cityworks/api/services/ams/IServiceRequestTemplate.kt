/*
 * Declares suspending calls for service request templates: question and answer data by problem
 * sids, templates by those sids, and a template list chosen by two boolean flags.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.ProblemLeafBase
import com.welvavex.cityworks.api.models.ProblemQA

interface IServiceRequestTemplate {
    suspend fun qa(problemSids: List<Int>): Answer<List<ProblemQA>>
    suspend fun byIds(problemSids: List<Int>): Answer<List<ProblemLeafBase>>
    suspend fun templates(canCreate: Boolean, includeInactive: Boolean): Answer<List<ProblemLeafBase>>
}
