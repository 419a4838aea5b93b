/*
 * Syncs inspection template forms into the local configuration tables. For each template it either
 * builds new display groups and attributes or, when the form's standard columns already exist,
 * reuses the stored definitions; either way it derives crew employee and equipment relationships
 * from those attributes. It then replaces the form's locally stored universal custom field
 * attributes with ones built from the INSPECTION custom fields. Everything collects in three
 * lists, which are inserted in bulk only after all templates are processed.
 */
package com.welvavex.unity.cityworks.inspections

import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CommonConfigSync
import com.welvavex.unity.cityworks.common.UniversalCustomFieldsConfig
import com.welvavex.unity.cityworks.costs.CostsConfig
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplate
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.AttributeDisplayGroupData
import com.welvavex.unity.db.config.RelationshipData
import com.welvavex.unity.db.config.sql.AttributeDisplayGroupTable
import com.welvavex.unity.db.config.sql.RelationshipTable
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.util.getText

object InspectionConfig {

    /**
     * Insert Display Groups and required attributes to Below tables
     *  Display Group: [AttributeDisplayGroupTable]
     *  Attribute: [AttributeDefinition.TABLE]
     *  Relationship: [RelationshipTable]
     *
     * @param templateBases List of [CWInspectionTemplate]
     */
    fun insertDisplayGroupAndAttributes(
        templateBases: List<CWInspectionTemplate>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        isEmptyAccountDomains: Boolean,
        universalCustomFieldList: List<CWFieldBase>
    ) {
        val displayGroupLists = mutableListOf<AttributeDisplayGroupData>()
        val attributesList = mutableListOf<AttributeDefinition>()
        val relationshipList = mutableListOf<RelationshipData>()

        templateBases.forEach { templateData ->
            val templateId = templateData.workOrderTypeId
            // New groups and attributes are created only when some expected inspection column is
            // missing from the stored form. Otherwise the existing definitions are left in place.
            if (!isFormAttributeExists(templateId)) {
                val inspectionAttributeDefinitions =
                    InspectionAttributeDefinitions.createDisplayGroupsAndAttributes(
                        templateId,
                        templateData.priority
                    )

                inspectionAttributeDefinitions.forEach { (displayGroups, attributes) ->

                    if (displayGroups.description == getText(R.string.costs)) {
                        val costRelationShips = CommonConfigSync.createCrewRelationShip(
                            attributes,
                            crewEmployees,
                            crewEquipments
                        )

                        // Add the relationships to the list
                        relationshipList.addAll(costRelationShips)

                        // Disable account attribute if there are no account domains
                        if (isEmptyAccountDomains)
                            // This runs before attributesList.addAll, so any change it makes to
                            // these attribute objects is what gets inserted.
                            CostsConfig.disableAccountAttribute(attributes)
                    }
                    // Add display group ans attributes to the list
                    displayGroupLists.add(displayGroups)
                    attributesList.addAll(attributes)
                }
            } else {
                // For a form that already exists, relationship rows are still produced, built here
                // from its stored attribute definitions.
                val getAttributes = ConfigData.getAttributeDefinitions(templateId).toList()
                val costRelationShips = CommonConfigSync.createCrewRelationShip(
                    getAttributes,
                    crewEmployees,
                    crewEquipments
                )
                relationshipList.addAll(costRelationShips)
            }

            // The deletion runs while the new custom field attributes exist only in
            // attributesList, so they are not removed; the bulk insert at the end adds them.
            deleteLocalUniversalCustomFieldAttributes(templateId)

            val matchedUniversalFieldList = universalCustomFieldList.filter {
                // Only universal custom fields for the INSPECTION table apply, and the same fields
                // are added to every template at the UniversalCustomField sort position.
                it.tableName == "INSPECTION"
            }

            val universalCustomFields = UniversalCustomFieldsConfig.createDisplayGroupAndAttributes(
                matchedUniversalFieldList, templateId,
                InspectionAttributeDefinitions.InspectionDisplayGroupSortOrder.
                UniversalCustomField.position
            )

            universalCustomFields.forEach { (displayGroups, attributes) ->
                displayGroupLists.add(displayGroups)
                attributesList.addAll(attributes)
            }
        }
        // Remove already existing relationships
        CostsConfig.removeCostRelatedExistingRelationships(relationshipList)

        // Nothing is inserted until every template has been processed, but the custom field
        // deletions above have already run by then.
        AttributeDisplayGroupTable.TABLE.bulkInsert(false, displayGroupLists)
        AttributeDefinition.TABLE.bulkInsert(false, attributesList)
        RelationshipTable.TABLE.bulkInsert(false, relationshipList)
    }

    /**
     * Returns true only if every column from getInspectionAttributeColumns appears among the
     * form's stored column names. Extra stored columns don't matter.
     */
    private fun isFormAttributeExists(templateId: Long): Boolean {
        val attributeDefinitionMap =
            ConfigData.queryAttributeDefinitionsForFormDefinition(templateId)
        val columns = InspectionsDomainItemUtil.getInspectionAttributeColumns()
        return attributeDefinitionMap.map { actualAttribute ->
            actualAttribute.columnName
        }.containsAll(columns)
    }

    /**
     * Delete the form's attributes that are neither "ob_" columns nor general
     * inspection columns, i.e. the locally stored universal custom field attributes
     *
     * @param templateId [CWInspectionTemplate] Id
     */
    private fun deleteLocalUniversalCustomFieldAttributes(templateId: Long) {
        val attributeDefinition = AttributeDefinition.findMapByFormDefinitionId(false, templateId)
        val columns = InspectionsDomainItemUtil.getInspectionAttributeColumns()
        // Keeps attributes whose column neither starts with "ob_" nor is a standard inspection
        // column. associateBy keeps only the last attribute per column name, and mapNotNull drops
        // attributes without an id.
        val localAttributeToDelete = attributeDefinition?.values?.associateBy { attr ->
            attr.columnName
        }?.filterKeys { key -> !key.startsWith("ob_") && !columns.contains(key) }?.values?.mapNotNull { it.id }
        ConfigData.deleteAttributeDefinitionByIds(false, localAttributeToDelete, templateId)
    }
}
