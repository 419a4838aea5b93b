/*
 * Turns inspection template question-and-answer data into form configuration rows and bulk-inserts
 * them. Only templates whose id maps to a form definition id are used. Display groups come from
 * each template's panels; attribute definitions, domain values and template questions come from
 * its questions, after the form's stored observation attributes are deleted. Conditional questions
 * become relationships that show a child attribute for given parent answers. These are found by
 * matching question ids to template questions, then column names to attribute definitions.
 */
package com.welvavex.unity.cityworks.inspections.observations

import com.welvavex.cityworks.api.models.form.template.InspTemplateQA
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil
import com.welvavex.unity.cityworks.sql.work.CityworksTemplateQuestion
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.RelationshipData
import com.welvavex.unity.db.config.sql.AttributeDisplayGroupTable
import com.welvavex.unity.db.config.sql.DomainValueTable
import com.welvavex.unity.db.config.sql.RelationshipTable
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.work.Sequence

object ObservationConfig {

    fun insertAttributeDisplayGroups(inspectionTemplateQAList: List<InspTemplateQA>, templateIdToUnityId: Map<Int, Long>) {

        val attributeDisplayGroupList = inspectionTemplateQAList.flatMap { inspectionTemplateQA ->
            val templateFormDefinitionId = templateIdToUnityId[inspectionTemplateQA.inspTemplateId]
            // A template whose id has no entry in templateIdToUnityId adds no display groups.
            templateFormDefinitionId?.let {
                ObservationDefinitions.convertPanelsToAttributeDisplayGroup(
                    inspectionTemplateQA.panels,
                    inspectionTemplateQA,
                    templateFormDefinitionId
                )
            } ?: emptyList()
        }

        AttributeDisplayGroupTable.TABLE.bulkInsert(false, attributeDisplayGroupList)
    }


    fun insertAttributeDefinitionsAndDomainValues(inspectionTemplateQAList: List<InspTemplateQA>, templateIdToUnityId: Map<Int, Long>) {

        // mapNotNull drops templates with no mapped form definition id, so they get no deletion,
        // conversion or inserts.
        val results = inspectionTemplateQAList.mapNotNull { inspectionTemplateQA ->
            val templateFormDefinitionId = templateIdToUnityId[inspectionTemplateQA.inspTemplateId] ?: return@mapNotNull null

            // Runs before conversion, so the form's earlier observation attributes and their
            // domain values are cleared before new rows are built for it.
            validateAndRemoveExistingAttributes(templateFormDefinitionId)

            val result = ObservationDefinitions.convertQAToDomainValueMapByAttributeDefinition(
                inspectionTemplateQA,
                templateFormDefinitionId
            )

            // result.a holds attribute definitions and result.c holds template questions, as the
            // inserts below show; relationships need both for lookups.
            val relationshipData = if (!inspectionTemplateQA.conditionalQuestions.isNullOrEmpty()) {
                processConditionalQuestionRelationships(
                    inspectionTemplateQA, result.a, result.c
                )
            } else emptyList()
            return@mapNotNull Pair(result, relationshipData)
        }

        // Inserts run only after every template is converted, one bulk insert per table, with
        // relationships last.
        AttributeDefinition.TABLE.bulkInsert(false, results.flatMap { it.first.a })
        DomainValueTable.TABLE.bulkInsert(false, results.flatMap { it.first.b })
        CityworksTemplateQuestion.TABLE.bulkInsert(false, results.flatMap { it.first.c })
        RelationshipTable.TABLE.bulkInsert(false, results.flatMap { it.second })
    }

    /**
     * Each `first` call throws NoSuchElementException if no template question or attribute
     * definition matches, which aborts the whole insert.
     */
    private fun processConditionalQuestionRelationships(
        inspectionTemplateQA: InspTemplateQA,
        attributeDefinitionsList: List<AttributeDefinition>,
        templateQuestionsList: List<CityworksTemplateQuestion>
    ): List<RelationshipData> {
        val relationshipDataList = mutableListOf<RelationshipData>()

        inspectionTemplateQA.conditionalQuestions?.forEach { (childId, conditionalQuestion) ->

            val childQuestionId = -childId
            val templateQuestion =
                templateQuestionsList.first { it.questionId == childQuestionId }
            val attributeDefinition =
                attributeDefinitionsList.first { it.columnName ==
                        templateQuestion.attributeColumnName }
            val childQuestionAttributeId = attributeDefinition.id

            val parentQuestionId: Long =
                CommonUtil.invertTheSign(conditionalQuestion.conditionQuestionId)
            val parentTemplateQuestion =
                templateQuestionsList.first { it.questionId?.toLong() == parentQuestionId }
            val parentQuestionAttributeDefinition =
                attributeDefinitionsList.first { it.columnName ==
                        parentTemplateQuestion.attributeColumnName }
            val parentQuestionAttributeId =
                parentQuestionAttributeDefinition.id

            // Each answer gives its own relationship, keyed by the parent attribute and the
            // converted answer id as a string.
            conditionalQuestion.answers?.forEach { answer ->

                val parentAnswerId = answer.answerId
                val parentQuestionValue =
                    CommonUtil.invertTheSign(parentAnswerId).toString()

                val relationshipData = RelationshipData(
                    Sequence.getNextVal(),
                    parentQuestionAttributeId,
                    parentQuestionValue,
                    childQuestionAttributeId,
                    "SHOW_ALL_RECORDS",
                    false // currently exclude by default is false for all
                )

                // Relationships for which RelationshipData.isAlreadyExist returns true are left
                // out of the insert.
                if (!RelationshipData.isAlreadyExist(relationshipData))
                    relationshipDataList.add(relationshipData)
            }
        }

        return relationshipDataList
    }

    private fun validateAndRemoveExistingAttributes(formDefinitionId: Long) {

        val formAttributeDefinitionMap =
            ConfigData.queryAttributeDefinitionsForFormDefinition(
                formDefinitionId
            )

        // Only attributes whose column names appear in getTemplateAttributeColumns' result are
        // removed; other attributes of the form stay.
        val observationAttributes =
            InspectionsDomainItemUtil.getTemplateAttributeColumns(
                formAttributeDefinitionMap.map { it.columnName })

        val attributes = formAttributeDefinitionMap.filter { it.columnName in observationAttributes }

        // Attributes with no reference data table or id are skipped for the matching delete.
        val referenceDataTables = attributes.mapNotNull { it.referenceDataTable }.toTypedArray()
        CityworksConfig.deleteDomainValuesByDomainNames(referenceDataTables)

        val attributesIds = attributes.mapNotNull { it.id }
        ConfigData.deleteAttributeDefinitionByIds(false, attributesIds, formDefinitionId)
    }
}
