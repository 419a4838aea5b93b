/*
 * Declares inspection template lookups by template ids or entity types, plus the entity types and
 * question and answer sets of given templates.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.InspTempEntityBase
import com.welvavex.cityworks.api.models.InspTemplateBase
import com.welvavex.cityworks.api.models.form.template.InspTemplateQA

interface IInspectionTemplate {

    suspend fun byIds(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateBase>>
    /**
     * Has the same signature as byIds; both return template records for the given ids.
     */
    suspend fun templates(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateBase>>
    suspend fun entityTypes(inspectionTemplateIds: List<Int>): Answer<List<InspTempEntityBase>>
    /**
     * Looks up templates from entity type strings rather than template ids.
     */
    suspend fun templatesByEntityTypes(entityTypes: List<String>): Answer<List<InspTemplateBase>>
    suspend fun qa(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateQA>>
}
