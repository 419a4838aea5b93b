/*
 * Turns a child attribute row into localized summary labels. The extension function picks which
 * child definitions to show. setLabel then formats each child's value and appends it to the shared
 * result list, skipping values that produce nothing.
 */
package com.welvavex.unity.forms.attributetype

import com.welvavex.cityworks.api.json.CostAssetJson
import com.welvavex.unity.R
import com.welvavex.unity.model.common.ChildAttributeData
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.util.text

import java.io.Serializable

import kotlinx.serialization.json.Json

/**
 * Builds the summary labels for the displayable child attributes of [parentAttribute].
 * If no summary display fields are configured, only the first three child attributes are used.
 */
fun TypeJson.getDisplayableListOfChildAttributeLabels(parentAttribute: AttributeDefinition?,
                                                      attributeData: ChildAttributeData): List<String> {
    val displayableListOfChildAttributeLabels = mutableListOf<String>()
    // When parentAttribute is null the cap below is skipped, so every displayable child gets a
    // label.
    var childAttributeDefinitions = getDisplayableListOfChildAttributes(parentAttribute)
    if (parentAttribute != null) {
        if (parentAttribute.configObject == null || parentAttribute.configObject.summaryDisplayFields == null) {
            childAttributeDefinitions = childAttributeDefinitions.take(3)
        }
    }
    childAttributeDefinitions.forEachIndexed { index, childAttributeDefinition ->
        val labelResourceString = if (index == 0) R.string.child_attribute_label1 else R.string.child_attribute_label2
        setLabel(childAttributeDefinition, attributeData, labelResourceString, displayableListOfChildAttributeLabels)
    }
    return displayableListOfChildAttributeLabels
}

@Suppress("TooGenericExceptionCaught")
private fun setLabel(
        childAttributeDefinition: AttributeDefinition,
        attributeData: ChildAttributeData,
        labelResourceString: Int,
        displayableListOfChildAttributeLabels: MutableList<String>
) {
    val childValue: Serializable? = attributeData.values[childAttributeDefinition.columnName] as Serializable?
    var displayValue = childAttributeDefinition.baseAbstractType.getDisplayString(childAttributeDefinition, childValue)

    // Cost asset columns ignore the type's display string and show the decoded entity type and uid
    // instead, for example entityType WorkOrder with entityUid 17 becomes "WorkOrder #17". A value
    // that is not a String returns without adding a label.
    if (childAttributeDefinition.columnName.endsWith("_cost_asset")) {
        try {
            val costAsset = Json.decodeFromString(CostAssetJson.serializer(), childValue as? String ?: return)
            displayValue = "${costAsset.entityType} #${costAsset.entityUid}"
            displayableListOfChildAttributeLabels += text(labelResourceString,
                    childAttributeDefinition.aliasName, displayValue)
        } catch (e: Exception) {
            // value is not valid cost asset JSON; no label is added
        }
    } else if (!displayValue.isNullOrEmpty()) {
        // Null or empty display strings add nothing, so the result can be shorter than the list of
        // children.
        displayableListOfChildAttributeLabels += text(labelResourceString, childAttributeDefinition.aliasName, displayValue)
    }
}
